/*
 * Checked exception that wraps a URL lookup or REST failure. It records which server endpoint
 * failed and the HTTP response code taken from the cause. A UrlLookupException always maps to
 * URL_LOOKUP. For a RestException the endpoint follows the cause's runtime subtype, and any
 * subtype not listed maps to UNKNOWN. The message and cause pass through to Exception, and
 * toString lists message, endpoint and code.
 */
package com.assaabloy.stg.cliq.go.android.backend;

import com.assaabloy.stg.cliq.go.android.backend.administration.CwmRestException;
import com.assaabloy.stg.cliq.go.android.backend.enrollment.EnrollmentRestException;
import com.assaabloy.stg.cliq.go.android.backend.remoteprogramming.RpRestException;
import com.assaabloy.stg.cliq.go.android.backend.urllookup.UrlLookupException;

import client.backend.HttpResponseCode;
import client.backend.RestException;

import org.apache.commons.lang3.Validate;
import org.apache.commons.lang3.builder.ToStringBuilder;

public class BackendException extends Exception {
    private final ServerEndpoint endpoint;
    private final HttpResponseCode httpResponseCode;

    /**
     * The endpoint is fixed to URL_LOOKUP whatever the cause holds, and the response code is
     * copied from the cause.
     */
    public BackendException(final String message, final UrlLookupException cause) {
        super(message, cause);
        this.endpoint = ServerEndpoint.URL_LOOKUP;
        this.httpResponseCode = cause.getHttpResponseCode();
    }

    /**
     * The endpoint is chosen from the cause's class by toEndpoint.
     */
    public BackendException(final String message, final RestException cause) {
        super(message, cause);
        this.endpoint = toEndpoint(cause);
        this.httpResponseCode = cause.getHttpResponseCode();
    }

    /**
     * The first matching instanceof wins. For example, a CwmRestException gives CWM, an
     * RpRestException gives REMOTE, and a plain RestException gives UNKNOWN. A null cause is
     * rejected by Validate.notNull.
     */
    private static ServerEndpoint toEndpoint(final RestException cause) {
        Validate.notNull(cause);
        final ServerEndpoint result;
        if (cause instanceof EnrollmentRestException) {
            result = ServerEndpoint.ENROLLMENT;
        } else if (cause instanceof CwmRestException) {
            result = ServerEndpoint.CWM;
        } else if (cause instanceof RpRestException) {
            result = ServerEndpoint.REMOTE;
        } else {
            result = ServerEndpoint.UNKNOWN;
        }
        return result;
    }

    public ServerEndpoint getEndpoint() {
        return endpoint;
    }

    public HttpResponseCode getHttpResponseCode() {
        return httpResponseCode;
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this)
                .append("message", getMessage())
                .append("endpoint", endpoint)
                .append("httpResponseCode", httpResponseCode)
                .toString();
    }
}
