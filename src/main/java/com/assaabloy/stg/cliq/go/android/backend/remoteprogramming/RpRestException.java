/*
 * REST error for remote programming that carries an HttpResponseCode and reports Endpoint.REMOTE.
 * Both constructors pass null as the third superclass argument.
 */
package com.assaabloy.stg.cliq.go.android.backend.remoteprogramming;

import client.backend.Endpoint;
import client.backend.HttpResponseCode;
import client.backend.RestException;

public class RpRestException extends RestException {

    public RpRestException(String message, HttpResponseCode httpResponseCode) {
        super(message, httpResponseCode, null);
    }


    RpRestException(Throwable cause, HttpResponseCode httpResponseCode) {
        super(cause, httpResponseCode, null);
    }

    @Override
    protected Endpoint getEndpoint() {
        return Endpoint.REMOTE;
    }
}
