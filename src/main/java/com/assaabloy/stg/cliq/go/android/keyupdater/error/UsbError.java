/*
 * Wraps a UsbErrorCode as a value object whose equality and hash depend only on that code. Unlike
 * BleError, the constructor does not check for null. EqualsBuilder treats two null codes as equal.
 */
package com.assaabloy.stg.cliq.go.android.keyupdater.error;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class UsbError {

    private final UsbErrorCode errorCode;

    public UsbError(UsbErrorCode errorCode) {
        this.errorCode = errorCode;
    }

    public UsbErrorCode getErrorCode() {
        return errorCode;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        UsbError usbError = (UsbError) o;

        return new EqualsBuilder()
                .append(errorCode, usbError.errorCode)
                .isEquals();
    }

    @Override
    public int hashCode() {
        // Seeds 17 and 37 combined with the code's hash, the only field that equals compares.
        return new HashCodeBuilder(17, 37)
                .append(errorCode)
                .toHashCode();
    }
}
