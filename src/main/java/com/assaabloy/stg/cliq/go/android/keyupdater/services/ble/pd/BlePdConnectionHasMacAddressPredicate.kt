package com.assaabloy.stg.cliq.go.android.keyupdater.services.ble.pd

import i.a.a.c.j.b_2
import i.a.a.c.j.d_2
import app.ble.cliq.pairing.BlePeripheral
import app.cache.notify.MacAddress
import lib.kit.shared.core.device.function.Predicate

/**
 * Matcher class for PD BLE connection and [MacAddress].
 */
internal class BlePdConnectionHasMacAddressPredicate(
    private val macAddress: MacAddress
) : Predicate<BlePeripheral> {

    /**
     * Equality depends on macAddress alone. hashCode uses the same single field, so equal
     * predicates hash alike.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other == null || javaClass != other.javaClass) {
            return false
        }
        val rhs = other as BlePdConnectionHasMacAddressPredicate
        return b_2()
            .g(macAddress, rhs.macAddress)
            .w()
    }

    override fun hashCode(): Int {
        return d_2(17, 37)
            .g(macAddress)
            .u()
    }

    /**
     * A null connection never matches.
     */
    override fun test(connection: BlePeripheral?): Boolean {
        return connection != null && macAddress == connection.macAddress
    }
}
