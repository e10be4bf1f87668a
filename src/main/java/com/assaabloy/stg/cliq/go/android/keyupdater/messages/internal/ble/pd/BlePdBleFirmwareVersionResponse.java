/*
 * Message carrying a firmware version string for the device at a MAC address. Equality adds the
 * version to the superclass comparison, and the hash extends the superclass hash the same way.
 */
package com.assaabloy.stg.cliq.go.android.keyupdater.messages.internal.ble.pd;

import com.assaabloy.stg.cliq.go.android.keyupdater.messages.BleDeviceEvent;

import app.cache.notify.MacAddress;

import org.apache.commons.lang3.Validate;

public class BlePdBleFirmwareVersionResponse extends BleDeviceEvent {

    private final String firmwareVersion;

    public BlePdBleFirmwareVersionResponse(final String macAddress,
                                           final String firmwareVersion) {

        // The MacAddress is built from the raw string first, because the super call must come
        // before any validation.
        super(new MacAddress(macAddress));
        // Rejecting null here lets equals and hashCode call methods on the version without a null
        // check.
        Validate.notNull(firmwareVersion);

        this.firmwareVersion = firmwareVersion;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        BlePdBleFirmwareVersionResponse that = (BlePdBleFirmwareVersionResponse) o;

        return firmwareVersion.equals(that.firmwareVersion);
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // Combines the superclass hash with the version's hash using the usual 31 multiplier,
        // matching the fields that equals compares.
        result = 31 * result + firmwareVersion.hashCode();
        return result;
    }
}
