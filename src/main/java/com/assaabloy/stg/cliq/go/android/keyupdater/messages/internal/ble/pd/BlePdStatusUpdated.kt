/*
 * Event for a MAC address that carries a signal strength. Its equality and hash add rssi to the
 * base class's.
 */
package com.assaabloy.stg.cliq.go.android.keyupdater.messages.internal.ble.pd

import com.assaabloy.stg.cliq.go.android.keyupdater.messages.BleDeviceEvent

import app.cache.notify.MacAddress

/**
 * The device status was change.
 */
class BlePdStatusUpdated(
    macAddress: MacAddress,
    val rssi: Int
) : BleDeviceEvent(macAddress) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false
        // Instances with the same rssi still differ if the base class's equality rejects them.
        if (!super.equals(other)) return false

        val that = other as BlePdStatusUpdated
        return rssi == that.rssi
    }

    override fun hashCode(): Int {
        var result = super.hashCode()
        // A base hash of 2 and an rssi of -70 give 62 - 70 = -8.
        result = 31 * result + rssi
        return result
    }
}
