/*
 * Message carrying a raw byte value for the device at a MAC address. The array is copied in the
 * constructor and in the getter, and both equality and hash use its contents together with the
 * superclass state.
 */
package com.assaabloy.stg.cliq.go.android.keyupdater.messages.internal.ble.pd;

import com.assaabloy.stg.cliq.go.android.keyupdater.messages.BleDeviceEvent;

import app.cache.notify.MacAddress;

import java.util.Arrays;

import org.apache.commons.lang3.Validate;

public class GattBlePdReadResponseBleFirmwareVersion extends BleDeviceEvent {

    private final byte[] value;

    public GattBlePdReadResponseBleFirmwareVersion(final String macAddress, final byte[] value) {
        super(new MacAddress(macAddress));
        Validate.notNull(value);

        // A private copy, so later changes to the caller's array do not alter the message.
        this.value = Arrays.copyOf(value, value.length);
    }

    public byte[] getValue() {
        return Arrays.copyOf(value, value.length);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        GattBlePdReadResponseBleFirmwareVersion that = (GattBlePdReadResponseBleFirmwareVersion) o;

        return Arrays.equals(this.value, that.value);
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // Hashes the content, matching the Arrays.equals check in equals.
        result = 31 * result + Arrays.hashCode(value);
        return result;
    }
}
