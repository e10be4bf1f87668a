/*
 * Message reporting a failed GATT write to the device at a MAC address, with the BleError
 * describing the failure. Equality requires the same class, equal superclass state and an equal
 * BleError.
 */
package com.assaabloy.stg.cliq.go.android.keyupdater.messages.internal.ble.pd;

import com.assaabloy.stg.cliq.go.android.keyupdater.error.BleError;
import com.assaabloy.stg.cliq.go.android.keyupdater.messages.BleDeviceEvent;

import app.cache.notify.MacAddress;

import java.util.Objects;

import org.apache.commons.lang3.Validate;

public class GattBlePdWriteFailed extends BleDeviceEvent {

    private final BleError bleError;

    public GattBlePdWriteFailed(final String macAddress, final BleError bleError) {
        super(new MacAddress(macAddress));
        Validate.notNull(bleError);

        this.bleError = bleError;
    }

    public BleError getBleError() {
        return bleError;
    }

    @Override
    public boolean equals(Object o) {
        boolean result = false;

        if (this == o) {
            result = true;
        } else if ((null != o) && (getClass() == o.getClass())
                && super.equals(o)) {
            final GattBlePdWriteFailed otherEvent = (GattBlePdWriteFailed) o;

            result = Objects.equals(this.bleError, otherEvent.bleError);
        }

        return result;
    }

    @Override
    public int hashCode() {
        // Combines the superclass hash with the error's hash, matching what equals compares.
        return Objects.hash(super.hashCode(), bleError);
    }

}
