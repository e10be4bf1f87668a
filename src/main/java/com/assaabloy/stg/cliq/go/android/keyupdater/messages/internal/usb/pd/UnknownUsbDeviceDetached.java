/*
 * Event with no fields for a detached USB device; toString shows only the class name and identity
 * hash.
 */
package com.assaabloy.stg.cliq.go.android.keyupdater.messages.internal.usb.pd;

import org.apache.commons.lang3.builder.ToStringBuilder;

public final class UnknownUsbDeviceDetached {

    @Override
    public String toString() {
        return new ToStringBuilder(this).toString();
    }
}
