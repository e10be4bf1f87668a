package com.assaabloy.stg.cliq.go.android.backend.remoteprogramming;

import com.assaabloy.stg.cliq.go.android.backend.AbstractRestException;
import client.backend.HttpResponseCode;

/**
 * Failure of a remote programming call, carrying an HTTP code alongside the message or the cause.
 */
public class RpRestException extends AbstractRestException {

    public RpRestException(String message, HttpResponseCode httpResponseCode) {
        super(message, httpResponseCode);
    }


    RpRestException(Throwable cause, HttpResponseCode httpResponseCode) {
        super(cause, httpResponseCode);
    }
}
