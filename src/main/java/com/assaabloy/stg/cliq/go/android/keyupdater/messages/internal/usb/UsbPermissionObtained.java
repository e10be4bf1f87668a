/*
 * Event value carrying the USB device for which permission was obtained, and the device may be
 * null. Two events are equal when their devices are equal by Objects.equals, which treats two
 * nulls as equal. hashCode uses the same single field, so equal events always hash alike.
 */
package com.assaabloy.stg.cliq.go.android.keyupdater.messages.internal.usb;

import android.hardware.usb.UsbDevice;
import androidx.annotation.Nullable;

import java.util.Objects;

public class UsbPermissionObtained {
    private final UsbDevice usbDevice;

    public UsbPermissionObtained(@Nullable final UsbDevice usbDevice) {
        this.usbDevice = usbDevice;
    }

    public UsbDevice getUsbDevice() {
        return usbDevice;
    }

    @Override
    public boolean equals(Object o) {
        final boolean result;

        if (this == o) {
            result = true;
        } else if ((o != null) && (getClass() == o.getClass())) {
            UsbPermissionObtained otherEvent = (UsbPermissionObtained) o;

            result = Objects.equals(this.usbDevice, otherEvent.usbDevice);
        } else {
            result = false;
        }

        return result;
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.usbDevice);
    }
}
