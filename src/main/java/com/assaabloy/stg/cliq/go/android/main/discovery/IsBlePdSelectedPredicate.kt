/*
 * Reports whether a peripheral's MAC address is in the BLE PD selection repository, which is
 * fetched once when the predicate is created.
 */
package com.assaabloy.stg.cliq.go.android.main.discovery

import com.assaabloy.stg.cliq.go.android.keyupdater.services.BlePdRepositoryFactory

import app.ble.cliq.pairing.BlePeripheral
import app.function.Predicate

class IsBlePdSelectedPredicate : Predicate<BlePeripheral> {

    private val selectionRepository = BlePdRepositoryFactory.getSelectionRepository()

    override fun test(connection: BlePeripheral): Boolean {
        return selectionRepository.containsSelected(connection.macAddress)
    }

}
