/*
 * Event for a failed write to the device with a given serial number, carrying the error. It does
 * not extend the shared base class, so it keeps its own serial-number field and builds equality
 * and hashing from both fields itself. Both fields are checked for null at construction.
 */
package com.assaabloy.stg.cliq.go.android.keyupdater.messages.internal.usb.pd;

import androidx.annotation.NonNull;

import com.assaabloy.stg.cliq.go.android.keyupdater.error.UsbError;

import org.apache.commons.lang3.Validate;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class UsbPdWriteFailed {

    private final String serialNumber;
    private final UsbError usbError;

    public UsbPdWriteFailed(@NonNull String serialNumber, @NonNull UsbError usbError) {
        Validate.notNull(serialNumber);
        // Both arguments are validated before either is assigned, so a null in either one throws
        // before any field is set.
        Validate.notNull(usbError);
        this.serialNumber = serialNumber;
        this.usbError = usbError;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public UsbError getUsbError() {
        return usbError;
    }

    @Override
    public boolean equals(Object o) {
        final boolean result;

        if (this == o) {
            result = true;
        } else if ((o != null) && (getClass() == o.getClass())) {
            UsbPdWriteFailed that = (UsbPdWriteFailed) o;

            // Serial number and error must both match, the same two fields that feed the hash
            // below, which keeps equals and hashCode consistent.
            result = new EqualsBuilder()
                    .append(this.serialNumber, that.serialNumber)
                    .append(this.usbError, that.usbError)
                    .isEquals();
        } else {
            result = false;
        }

        return result;
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder(17, 37)
                .append(this.serialNumber)
                .append(this.usbError)
                .toHashCode();
    }

}
