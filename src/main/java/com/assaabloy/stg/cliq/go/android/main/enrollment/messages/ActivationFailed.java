/*
 * Failure message for the activation step that carries, besides the inherited error code, the HTTP
 * response code the backend returned; both must be non-null.
 */
package com.assaabloy.stg.cliq.go.android.main.enrollment.messages;

import client.backend.HttpResponseCode;
import com.assaabloy.stg.cliq.go.android.dataprovider.ErrorCode;

import org.apache.commons.lang3.Validate;

public class ActivationFailed extends FailedMessage {
    private final HttpResponseCode httpResponseCode;

    public ActivationFailed(ErrorCode errorCode, HttpResponseCode httpResponseCode) {
        super(errorCode);
        Validate.notNull(httpResponseCode);
        this.httpResponseCode = httpResponseCode;
    }

    public HttpResponseCode getHttpResponseCode() {
        return httpResponseCode;
    }
}
