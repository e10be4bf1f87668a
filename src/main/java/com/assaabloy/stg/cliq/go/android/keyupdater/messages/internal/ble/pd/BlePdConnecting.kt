package com.assaabloy.stg.cliq.go.android.keyupdater.messages.internal.ble.pd

import com.assaabloy.stg.cliq.go.android.keyupdater.messages.BleDeviceEvent

import app.cache.notify.MacAddress

/**
 * A connection attempt is in progress.
 */
class BlePdConnecting(macAddress: MacAddress) : BleDeviceEvent(macAddress) {
}
