/*
 * Holds one parsed remote programming reply: a session id, a list of command strings, the kConnect
 * bytes and an HTTP response code. The package-private constructor records only a status code with
 * empty content. The public one records content and leaves the code UNKNOWN until
 * setHttpResponseCode is called. The list and the array are copied on the way in and on the way
 * out.
 */
package com.assaabloy.stg.cliq.go.android.backend.remoteprogramming;

import client.backend.HttpResponseCode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.Validate;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;

public class RpResponse {

    /**
     * Not final, because the content constructor leaves it at UNKNOWN and the setter fills it in
     * later.
     */
    private HttpResponseCode httpResponseCode = HttpResponseCode.UNKNOWN;

    private final String sessionId;
    private final List<String> cliqCommands;
    private final byte[] kConnect;


    RpResponse(HttpResponseCode httpResponseCode) {
        Validate.notNull(httpResponseCode);
        this.httpResponseCode = httpResponseCode;
        // Empty values instead of nulls let callers use every getter on a status-only response
        // without null checks.
        this.sessionId = "";
        this.cliqCommands = new ArrayList<>();
        this.kConnect = new byte[]{};
    }


    public RpResponse(String sessionId, List<String> cliqCommands, byte[] kConnect) {
        // Nothing is validated here: a null list or array fails with NullPointerException in the
        // copies below, while a null sessionId is stored as it is.
        this.sessionId = sessionId;
        this.cliqCommands = new ArrayList<>(cliqCommands);
        this.kConnect = Arrays.copyOf(kConnect, kConnect.length);
    }


    public HttpResponseCode getHttpResponseCode() {
        return httpResponseCode;
    }


    void setHttpResponseCode(HttpResponseCode httpResponseCode) {
        // Rejecting null here, as in the status constructor, keeps getHttpResponseCode from
        // returning null.
        Validate.notNull(httpResponseCode);
        this.httpResponseCode = httpResponseCode;
    }


    public String getSessionId() {
        return sessionId;
    }


    public List<String> getCliqCommands() {
        return new ArrayList<>(cliqCommands);
    }


    public byte[] getKConnect() {
        return Arrays.copyOf(kConnect, kConnect.length);
    }


    @Override
    public String toString() {
        return new ToStringBuilder(this)
                .append("httpResponseCode", httpResponseCode)
                .append("sessionId", sessionId)
                .append("cliqCommands", cliqCommands)
                .build();
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        RpResponse otherContainer = (RpResponse) o;

        // Equality, hashCode and toString use only the code, the session id and the commands. Two
        // responses that differ only in kConnect therefore compare equal.
        return new EqualsBuilder()
                .append(httpResponseCode, otherContainer.httpResponseCode)
                .append(sessionId, otherContainer.sessionId)
                .append(cliqCommands, otherContainer.cliqCommands)
                .isEquals();
    }


    @Override
    public int hashCode() {
        return new HashCodeBuilder(17, 37)
                .append(httpResponseCode)
                .append(sessionId)
                .append(cliqCommands)
                .toHashCode();
    }


    /**
     * Exposes the package-private constructor and setter to code outside this package.
     */
    public static final class CallFromTestsOnly {

        private CallFromTestsOnly() {
        }


        public static RpResponse newInstance(HttpResponseCode httpResponseCode) {
            return new RpResponse(httpResponseCode);
        }


        /**
         * Sets the HTTP response code of the given response.
         * @param httpResponseCode The HTTP response code to set the response container to.
         */
        public static void setHttpResponseCode(RpResponse rpResponse, HttpResponseCode httpResponseCode) {
            rpResponse.setHttpResponseCode(httpResponseCode);
        }
    }
}
