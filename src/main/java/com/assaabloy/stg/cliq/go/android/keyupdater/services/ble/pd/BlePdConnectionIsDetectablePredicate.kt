/*
 * Predicate accepting a peripheral only when it is non-null, DISCONNECTED and paired. Every
 * instance equals every other instance of the same class, and the constant hash code keeps that
 * consistent with equals.
 */
package com.assaabloy.stg.cliq.go.android.keyupdater.services.ble.pd

import app.ble.cliq.pairing.BlePeripheral
import app.ble.cliq.peripheral.ConnectionState
import app.function.Predicate

/**
 * Matcher class for discovering and trying to connect to new PDs.
 */
internal class BlePdConnectionIsDetectablePredicate : Predicate<BlePeripheral> {

    override fun equals(other: Any?): Boolean {
        return this === other || other != null && javaClass == other.javaClass
    }

    override fun hashCode(): Int {
        return 1711
    }

    override fun test(connection: BlePeripheral?): Boolean {
        return connection != null
                && connection.state == ConnectionState.DISCONNECTED
                && connection.isPaired
    }
}
