/*
 * Enrollment-specific RestException carrying an HttpResponseCode. It is built from a message or a
 * cause, passes null as the third base argument and reports its endpoint as ENROLLMENT.
 */
package com.assaabloy.stg.cliq.go.android.backend.enrollment;

import client.backend.Endpoint;
import client.backend.HttpResponseCode;
import client.backend.RestException;

public class EnrollmentRestException extends RestException {

    public EnrollmentRestException(String message, HttpResponseCode httpResponseCode) {
        super(message, httpResponseCode, null);
    }

    EnrollmentRestException(Throwable t, HttpResponseCode httpResponseCode) {
        super(t, httpResponseCode, null);
    }

    @Override
    protected Endpoint getEndpoint() {
        return Endpoint.ENROLLMENT;
    }
}
