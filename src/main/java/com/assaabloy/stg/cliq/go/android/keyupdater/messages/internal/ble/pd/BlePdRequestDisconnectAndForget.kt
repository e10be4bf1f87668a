/*
 * Event type built on BleDeviceEvent from a MAC address, declaring only a fixed serialVersionUID
 * in its companion object.
 */
package com.assaabloy.stg.cliq.go.android.keyupdater.messages.internal.ble.pd

import com.assaabloy.stg.cliq.go.android.keyupdater.messages.BleDeviceEvent

import app.cache.notify.MacAddress

class BlePdRequestDisconnectAndForget(macAddress: MacAddress) : BleDeviceEvent(macAddress) {
    companion object {
        private const val serialVersionUID = 8528687934179912565L
    }
}
