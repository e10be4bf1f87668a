/*
 * Predicate matching a BlePeripheral whose MAC address equals the one given at construction; null
 * never matches. equals and hashCode look only at that MAC address, so two predicates built for
 * the same address compare equal and hash alike.
 */
package com.assaabloy.stg.cliq.go.android.keyupdater.services.ble.pd

import app.ble.cliq.pairing.BlePeripheral
import app.cache.notify.MacAddress
import app.function.Predicate
import org.apache.commons.lang3.builder.EqualsBuilder
import org.apache.commons.lang3.builder.HashCodeBuilder

/**
 * Matcher class for PD BLE connection and [MacAddress].
 */
internal class BlePdConnectionHasMacAddressPredicate(
    private val macAddress: MacAddress
) : Predicate<BlePeripheral> {

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        // Exact class comparison, so an instance of a subclass is never equal even when its MAC
        // matches.
        if (other == null || javaClass != other.javaClass) {
            return false
        }
        val rhs = other as BlePdConnectionHasMacAddressPredicate
        return EqualsBuilder()
            .append(macAddress, rhs.macAddress)
            .isEquals
    }

    override fun hashCode(): Int {
        // 17 and 37 are the odd seed and multiplier HashCodeBuilder expects; with only the MAC
        // appended, equal predicates get equal hashes.
        return HashCodeBuilder(17, 37)
            .append(macAddress)
            .toHashCode()
    }

    override fun test(connection: BlePeripheral?): Boolean {
        return connection != null && macAddress == connection.macAddress
    }
}
