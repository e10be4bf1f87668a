/*
 * Checked exception for a failed URL lookup that carries an HTTP response code alongside the
 * message, so callers can act on the code. Both constructors refuse a null code, and toString
 * reports the message and the code.
 */
package com.assaabloy.stg.cliq.go.android.backend.urllookup;

import client.backend.HttpResponseCode;

import org.apache.commons.lang3.Validate;
import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * Used to transport response code.
 */
public class UrlLookupException extends Exception {
    private final HttpResponseCode httpResponseCode;

    public UrlLookupException(String message,
                              HttpResponseCode httpResponseCode) {
        super(message);

        // Validate.notNull throws NullPointerException here, so getHttpResponseCode can never
        // return null.
        Validate.notNull(httpResponseCode);

        this.httpResponseCode = httpResponseCode;
    }

    /**
     * @see UrlLookupException(String, HttpResponseCode)
     */
    public UrlLookupException(String message,
                              Throwable cause,
                              HttpResponseCode httpResponseCode) {
        super(message, cause);

        Validate.notNull(httpResponseCode);

        this.httpResponseCode = httpResponseCode;
    }

    public HttpResponseCode getHttpResponseCode() {
        return httpResponseCode;
    }

    @Override
    public String toString() {
        // Lists only the message and the response code; the cause and the stack trace are left
        // out.
        return new ToStringBuilder(this)
                .append("message", getMessage())
                .append("httpResponseCode", httpResponseCode)
                .toString();
    }
}
