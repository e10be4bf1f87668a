/*
 * Event type that hands its MAC address to BleDeviceEvent and adds nothing else.
 */
package com.assaabloy.stg.cliq.go.android.keyupdater.messages.external.ble.pd

import com.assaabloy.stg.cliq.go.android.keyupdater.messages.BleDeviceEvent

import app.cache.notify.MacAddress

class RequestBlePdSelect(macAddress: MacAddress) : BleDeviceEvent(macAddress) {
}
