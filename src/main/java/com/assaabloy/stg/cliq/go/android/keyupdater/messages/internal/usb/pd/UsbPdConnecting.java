/*
 * Event holding just a serial number; equality, hashing and toString are inherited from the base.
 */
package com.assaabloy.stg.cliq.go.android.keyupdater.messages.internal.usb.pd;

import androidx.annotation.NonNull;

public class UsbPdConnecting extends AbstractUsbDeviceEvent {

    public UsbPdConnecting(@NonNull String serialNumber) {
        super(serialNumber);
    }
}
