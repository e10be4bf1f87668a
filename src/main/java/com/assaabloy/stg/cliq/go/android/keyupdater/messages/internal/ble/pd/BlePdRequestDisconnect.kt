/*
 * Event type built from a MAC address handed to BleDeviceEvent, with no fields of its own.
 */
package com.assaabloy.stg.cliq.go.android.keyupdater.messages.internal.ble.pd

import com.assaabloy.stg.cliq.go.android.keyupdater.messages.BleDeviceEvent

import app.cache.notify.MacAddress

class BlePdRequestDisconnect(macAddress: MacAddress) : BleDeviceEvent(macAddress) {
}
