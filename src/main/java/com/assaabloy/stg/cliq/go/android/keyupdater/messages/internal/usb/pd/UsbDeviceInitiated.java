/*
 * Event holding only a serial number; equality, hashing and toString all come from the base class.
 */
package com.assaabloy.stg.cliq.go.android.keyupdater.messages.internal.usb.pd;

import androidx.annotation.NonNull;

public final class UsbDeviceInitiated extends AbstractUsbDeviceEvent {

    public UsbDeviceInitiated(@NonNull String serialNumber) {
        super(serialNumber);
    }
}
