/*
 * Event for a MAC address that also carries a name and a signal strength. Its equality and hashing
 * extend the base class's over both extra fields.
 */
package com.assaabloy.stg.cliq.go.android.keyupdater.messages.internal.ble.pd

import com.assaabloy.stg.cliq.go.android.keyupdater.messages.BleDeviceEvent

import app.cache.notify.MacAddress

class BlePdScanFound(
    macAddress: MacAddress,
    val name: String,
    val rssi: Int
) : BleDeviceEvent(macAddress) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false
        // The base class's check must pass first, so matching rssi and name alone are not enough.
        if (!super.equals(other)) return false

        val that = other as BlePdScanFound
        if (rssi != that.rssi) return false
        return name == that.name
    }

    override fun hashCode(): Int {
        var result = super.hashCode()
        // A base hash of 1 and an rssi of -60 give 31*1 - 60 = -29 at this step.
        result = 31 * result + rssi
        result = 31 * result + name.hashCode()
        return result
    }
}
