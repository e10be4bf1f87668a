/*
 * Message holding only a device's MAC address, kept by the superclass; its type tells receivers
 * what happened.
 */
package com.assaabloy.stg.cliq.go.android.keyupdater.messages.internal.ble.pd;

import com.assaabloy.stg.cliq.go.android.keyupdater.messages.BleDeviceEvent;

import app.cache.notify.MacAddress;

// internal
public class GattBlePdClosed extends BleDeviceEvent {

    public GattBlePdClosed(String macAddress) {
        super(new MacAddress(macAddress));
    }
}
