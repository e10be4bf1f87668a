/*
 * Numeric error codes for data-provider failures. parseCode maps a raw number to an ErrorCode, and
 * fromHttpResponseCode maps a backend HttpResponseCode to one.
 */
package com.assaabloy.stg.cliq.go.android.dataprovider;

import client.backend.HttpResponseCode;

public enum ErrorCode {

    CONNECTION_ERROR(-1),
    UNKNOWN_ERROR(0),

    VALIDATION_ERROR(100),
    CONCURRENT_MODIFICATION(200),
    PLACEHOLDER_UNTRANSLATED_ERROR(1711),

    // Http error codes
    UNAUTHORIZED(401),
    MKS_NOT_FOUND(404),
    SERVICE_UNAVAILABLE(503);

    private final int code;

    ErrorCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return this.code;
    }

    public static ErrorCode parseCode(int code) {
        // An exact match wins; only after that is the 101–199 range tried.
        for (ErrorCode errorCode : ErrorCode.values()) {
            if (errorCode.code == code) {
                return errorCode;
            }
        }

        // Both bounds are exclusive: 150 gives VALIDATION_ERROR and 100 matches exactly above,
        // while 200 is CONCURRENT_MODIFICATION and 250 falls through to UNKNOWN_ERROR.
        if (code > VALIDATION_ERROR.getCode() && code < CONCURRENT_MODIFICATION.getCode()) {
            return VALIDATION_ERROR;
        }

        return UNKNOWN_ERROR;
    }

    public static ErrorCode fromHttpResponseCode(HttpResponseCode httpResponseCode) {
        switch (httpResponseCode) {
            case UNAUTHORIZED:
                return UNAUTHORIZED;
            // NOT_FOUND is reported as SERVICE_UNAVAILABLE, not MKS_NOT_FOUND.
            case NOT_FOUND:
            case SERVICE_UNAVAILABLE:
                return SERVICE_UNAVAILABLE;
            case UNKNOWN:
                return UNKNOWN_ERROR;
        }

        // Codes not named in the switch end up here, where connectivity or timeout codes become
        // CONNECTION_ERROR and the rest become UNKNOWN_ERROR.
        if (httpResponseCode.isConnectivityIssue() || httpResponseCode.isTimedOut()) {
            return CONNECTION_ERROR;
        }

        return UNKNOWN_ERROR;
    }
}
