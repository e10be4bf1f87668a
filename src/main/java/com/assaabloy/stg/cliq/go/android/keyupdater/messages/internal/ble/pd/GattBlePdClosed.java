package com.assaabloy.stg.cliq.go.android.keyupdater.messages.internal.ble.pd;

import com.assaabloy.stg.cliq.go.android.keyupdater.messages.BleDeviceEvent;

// internal
public class GattBlePdClosed extends BleDeviceEvent {

    /**
     * Adds no state. Only the address held by BleDeviceEvent is carried.
     */
    public GattBlePdClosed(String macAddress) {
        super(macAddress);
    }
}
