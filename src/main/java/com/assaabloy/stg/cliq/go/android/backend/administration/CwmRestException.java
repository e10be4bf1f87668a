package com.assaabloy.stg.cliq.go.android.backend.administration;

import client.backend.Endpoint;
import client.backend.HttpResponseCode;
import client.backend.RestException;

/**
 * Indicates that an exception was thrown during communication with CWM.
 */
public class CwmRestException extends RestException {

    /**
     * Indicates that an error occurred when communicating with CWM.
     *
     * @param message          error message.
     * @param httpResponseCode the HTTP response code.
     */
    public CwmRestException(String message, HttpResponseCode httpResponseCode) {
        // Public form with an explicit code; the cause-based constructors are package-private.
        super(message, httpResponseCode, null);
    }

    /**
     * Indicates that an error occurred when communicating with CWM.
     * The HTTP status code is derived from the given exception.
     *
     * @param cause the exception that caused the failure.
     */
    CwmRestException(Throwable cause) {
        // The status code is derived from the cause; CwmConnection uses this to wrap IOExceptions.
        super(cause, HttpResponseCode.fromThrowable(cause), null);
    }

    /**
     * Indicates that an error occurred when communicating with CWM.
     * The HTTP status code is specified directly.
     *
     * @param cause            the exception that caused the failure.
     * @param httpResponseCode the HTTP response code.
     */
    CwmRestException(Throwable cause, HttpResponseCode httpResponseCode) {
        // For callers that already know the status that goes with the cause.
        super(cause, httpResponseCode, null);
    }

    /**
     * Every instance reports Endpoint.CWM, whichever constructor built it.
     */
    @Override
    protected Endpoint getEndpoint() {
        return Endpoint.CWM;
    }

}
