package com.assaabloy.stg.cliq.go.android.main.discovery

import com.assaabloy.stg.cliq.go.android.domain.AbstractKeyContainer
import com.assaabloy.stg.cliq.go.android.domain.predicates.HasTimedOutPredicate
import com.assaabloy.stg.cliq.go.android.keyupdater.services.BlePdRepositoryFactory

import app.ble.cliq.pairing.BlePeripheral
import app.function.Predicate

/**
 * Accepts a peripheral only if it is non-null and in range, has a stored PD that has not timed out,
 * and is not already selected.
 */
class IsBlePdConnectionSelectableAndNotSelectedPredicate : Predicate<BlePeripheral> {

    private val innerPredicate: Predicate<AbstractKeyContainer> = HasTimedOutPredicate().negate()

    private val innerPredicate2: Predicate<BlePeripheral> = IsBlePdSelectedPredicate().negate()

    private val repository = BlePdRepositoryFactory.getRepository()

    override fun test(connection: BlePeripheral?): Boolean {
        if (connection == null) {
            return false
        }

        // A MAC address with no stored PD makes the test return false.
        val pd = repository.get(connection.macAddress)

        return pd != null && connection.isPaired
            && innerPredicate.test(pd)
            && innerPredicate2.test(connection)
    }

}
