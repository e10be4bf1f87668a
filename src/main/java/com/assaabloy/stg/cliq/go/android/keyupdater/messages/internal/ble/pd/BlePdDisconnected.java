/*
 * Message holding only a device's MAC address, kept by the superclass; its type tells receivers
 * what happened.
 */
package com.assaabloy.stg.cliq.go.android.keyupdater.messages.internal.ble.pd;

import com.assaabloy.stg.cliq.go.android.keyupdater.messages.BleDeviceEvent;

import app.cache.notify.MacAddress;

public class BlePdDisconnected extends BleDeviceEvent {
    public BlePdDisconnected(String macAddress) {
        super(new MacAddress(macAddress));
    }
}
