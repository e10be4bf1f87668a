/*
 * Event holding just a serial number; equality, hashing and toString are inherited from the base.
 */
package com.assaabloy.stg.cliq.go.android.keyupdater.messages.internal.usb.pd;

import androidx.annotation.NonNull;

public class UsbPdKeyRemoved extends AbstractUsbDeviceEvent {

    public UsbPdKeyRemoved(@NonNull String serialNumber) {
        super(serialNumber);
    }
}
