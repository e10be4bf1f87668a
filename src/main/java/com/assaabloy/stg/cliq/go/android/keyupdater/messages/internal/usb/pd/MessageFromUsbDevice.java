/*
 * Event carrying the raw bytes received from the USB device with a given serial number. The array
 * is copied on the way in and again on the way out, so callers can't change the stored message.
 * Equality and hashing combine the base serial-number check with a comparison of the array's
 * contents rather than its reference.
 */
package com.assaabloy.stg.cliq.go.android.keyupdater.messages.internal.usb.pd;

import androidx.annotation.NonNull;

import java.util.Arrays;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class MessageFromUsbDevice extends AbstractUsbDeviceEvent {

    private final byte[] message;

    public MessageFromUsbDevice(@NonNull String serialNumber, @NonNull byte[] message) {
        super(serialNumber);
        // A null message throws NullPointerException here on message.length; an empty array is
        // kept as an empty copy.
        this.message = Arrays.copyOf(message, message.length);
    }

    public byte[] getBytes() {
        return Arrays.copyOf(message, message.length);
    }

    @Override
    public boolean equals(Object o) {
        final boolean result;

        if (this == o) {
            result = true;
        } else if ((o != null) && (getClass() == o.getClass())) {
            MessageFromUsbDevice that = (MessageFromUsbDevice) o;

            result = new EqualsBuilder()
                    .appendSuper(super.equals(o))
                    .append(this.message, that.message)
                    .isEquals();
        } else {
            result = false;
        }

        return result;
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder(17, 37)
                .appendSuper(super.hashCode())
                .append(this.message)
                .toHashCode();
    }
}
