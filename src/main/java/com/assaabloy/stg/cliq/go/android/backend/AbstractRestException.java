/*
 * Base checked exception for REST failures. Besides the message or cause, it carries an HTTP
 * response code that is required in both constructors. The code is part of toString and has a
 * getter.
 */
package com.assaabloy.stg.cliq.go.android.backend;

import client.backend.HttpResponseCode;

import org.apache.commons.lang3.Validate;
import org.apache.commons.lang3.builder.ToStringBuilder;

public abstract class AbstractRestException extends Exception {
    /**
     * Never null: both constructors call Validate.notNull, which throws before the field is set.
     */
    private final HttpResponseCode httpResponseCode;

    protected AbstractRestException(final String message, final HttpResponseCode httpResponseCode) {
        super(message);
        Validate.notNull(httpResponseCode);
        this.httpResponseCode = httpResponseCode;
    }

    protected AbstractRestException(final Throwable cause, final HttpResponseCode httpResponseCode) {
        super(cause);
        Validate.notNull(httpResponseCode);
        this.httpResponseCode = httpResponseCode;
    }

    @Override
    public String toString() {
        // Gives the class name plus message and httpResponseCode, in ToStringBuilder's default
        // style.
        return new ToStringBuilder(this)
                .append("message", getMessage())
                .append("httpResponseCode", httpResponseCode)
                .build();
    }

    public HttpResponseCode getHttpResponseCode() {
        return httpResponseCode;
    }
}
