/*
 * Event carrying the firmware version reported by the device with a given serial number, and both
 * strings must be non-null. The base comparison runs inside the guard, so a different serial
 * number yields false before the versions are compared.
 */
package com.assaabloy.stg.cliq.go.android.keyupdater.messages.internal.usb.pd;

import androidx.annotation.NonNull;

import org.apache.commons.lang3.Validate;

public class UsbPdUsbFirmwareVersionResponse extends AbstractUsbDeviceEvent {
    private final String firmwareVersion;

    public UsbPdUsbFirmwareVersionResponse(@NonNull String serialNumber, @NonNull String firmwareVersion) {
        super(serialNumber);
        Validate.notNull(firmwareVersion);
        this.firmwareVersion = firmwareVersion;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    @Override
    public boolean equals(Object o) {
        final boolean result;

        if (this == o) {
            result = true;
        } else if ((o != null) && (getClass() == o.getClass()) && (super.equals(o))) {
            UsbPdUsbFirmwareVersionResponse otherResponse =
                    (UsbPdUsbFirmwareVersionResponse) o;

            result = this.firmwareVersion.equals(otherResponse.firmwareVersion);
        } else {
            result = false;
        }

        return result;
    }

    @Override
    public int hashCode() {
        // Mixes the base hash with the version hash using the factor 31; for example, a base of 10
        // and a version hash of 2 give 312.
        return (super.hashCode()*31) + this.firmwareVersion.hashCode();
    }
}
