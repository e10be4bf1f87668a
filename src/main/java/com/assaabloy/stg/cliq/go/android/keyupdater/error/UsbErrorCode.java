/*
 * Lists USB error kinds, each with a numeric code and a description, which ErrorCodeGenerator
 * formats as "AU" plus the code. UNKNOWN uses 0, and WRITE_TIMEOUT shares 4001 with
 * BleErrorCode.WRITE_TIMEOUT.
 */
package com.assaabloy.stg.cliq.go.android.keyupdater.error;

public enum UsbErrorCode {

    UNKNOWN(0, "Unknown error"),
    WRITE_TIMEOUT(4001, "General write timeout");

    private final String description;

    private final int errorCode;

    UsbErrorCode(int errorCode, String description) {
        this.errorCode = errorCode;
        this.description = description;
    }

    public int code() {
        return errorCode;
    }

    public String getDescription() {
        return description;
    }
}
