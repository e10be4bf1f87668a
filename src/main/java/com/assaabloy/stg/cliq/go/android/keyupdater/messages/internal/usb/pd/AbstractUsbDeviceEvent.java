/*
 * Base for USB device events that are keyed by a serial number, which must not be null. Equality
 * requires the exact same runtime class, not just a shared base, so two different subclasses with
 * the same serial number are never equal. Subclasses that add fields extend this comparison
 * through super.equals and super.hashCode.
 */
package com.assaabloy.stg.cliq.go.android.keyupdater.messages.internal.usb.pd;

import androidx.annotation.NonNull;

import java.util.Objects;

import org.apache.commons.lang3.Validate;
import org.apache.commons.lang3.builder.ToStringBuilder;

abstract class AbstractUsbDeviceEvent {

    private final String serialNumber;

    protected AbstractUsbDeviceEvent(@NonNull String serialNumber) {
        // Validate.notNull throws NullPointerException for a null serial number, so
        // getSerialNumber never returns null.
        Validate.notNull(serialNumber);
        this.serialNumber = serialNumber;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this)
                .append("serialNumber", serialNumber)
                .toString();
    }

    @Override
    public boolean equals(Object o) {
        final boolean result;

        if (this == o) {
            result = true;
        } else if ((o != null) && (getClass() == o.getClass())) {
            AbstractUsbDeviceEvent otherEvent = (AbstractUsbDeviceEvent) o;

            result = Objects.equals(this.serialNumber, otherEvent.serialNumber);
        } else {
            result = false;
        }

        return result;
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.serialNumber);
    }

}
