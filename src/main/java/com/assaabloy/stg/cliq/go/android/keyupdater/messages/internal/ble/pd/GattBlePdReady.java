/*
 * Wraps a BluetoothGatt handle and exposes it along with its device address. Unlike the other
 * messages, it does not extend BleDeviceEvent. Equality and hash come from the gatt's
 * BluetoothDevice, so two wrappers around different gatt objects for the same device are equal.
 */
package com.assaabloy.stg.cliq.go.android.keyupdater.messages.internal.ble.pd;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;

import java.util.Objects;

import org.apache.commons.lang3.Validate;

// internal
public final class GattBlePdReady {

    private final BluetoothGatt gatt;

    public GattBlePdReady(final BluetoothGatt gatt) {
        Validate.notNull(gatt);

        this.gatt = gatt;
    }

    public BluetoothGatt getGatt() {
        return gatt;
    }

    public String getMacAddress() {
        // The address is read from the gatt's device on every call, not stored.
        return gatt.getDevice().getAddress();
    }

    @Override
    public boolean equals(Object o) {
        boolean result = true;

        if (this == o) {
            result = true;
        } else if ((o == null) || (getClass() != o.getClass())) {
            result = false;
        } else {
            final GattBlePdReady that = (GattBlePdReady) o;
            final BluetoothDevice thisDevice = gatt.getDevice();
            final BluetoothDevice thatDevice = that.gatt.getDevice();
            // If this side's device is null, the result is false even when the other device is
            // null too.
            if ((thisDevice == null) || !thisDevice.equals(thatDevice)) {
                result = false;
            }
        }

        return result;
    }

    @Override
    public int hashCode() {
        // Hashes the same device that equals compares; Objects.hash also accepts a null device.
        return Objects.hash(gatt.getDevice());
    }

}
