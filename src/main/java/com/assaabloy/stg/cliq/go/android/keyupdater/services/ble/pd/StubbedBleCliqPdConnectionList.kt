/*
 * Empty PeripheralManager used when the device lacks Bluetooth support. It reports size zero and
 * empty, returns a new empty list from getAll and hands itself back as any sub-list. It ignores
 * listener registration, so listeners given to it are never called.
 */
package com.assaabloy.stg.cliq.go.android.keyupdater.services.ble.pd

import app.ble.cliq.pairing.BlePeripheral
import app.ble.cliq.pairing.PeripheralManager
import app.function.Predicate

/**
 * The dummy implementation of [PeripheralManager]
 * that always returns an empty list.
 */
class StubbedBleCliqPdConnectionList : PeripheralManager {
    /**
     * A new ArrayList on each call, so no state is shared between callers.
     */
    override fun getAll(): Collection<BlePeripheral> = arrayListOf<BlePeripheral>()

    override fun registerBackgroundListener(listener: PeripheralManager.ManagerListener) {}
    override fun registerUiListener(listener: PeripheralManager.ManagerListener) {}
    override fun size(): Int = 0
    override fun isEmpty(): Boolean = true
    override fun getSubList(filter: Predicate<BlePeripheral>): PeripheralManager {
        return this
    }

    override fun unregisterBackgroundListener(listener: PeripheralManager.ManagerListener) {}
    override fun unregisterUiListener(listener: PeripheralManager.ManagerListener) {}
}
