/*
 * Base checked exception for data-provider failures, pairing a message with an ErrorCode that
 * callers read through getErrorCode.
 */
package com.assaabloy.stg.cliq.go.android.dataprovider;

public class DataProviderException extends Exception {

    private final ErrorCode errorCode;

    public DataProviderException(ErrorCode errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

}
