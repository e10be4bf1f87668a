/*
 * Commons-collections predicate matching a BlePd whose MAC address equals the given one; null
 * never matches.
 */
package com.assaabloy.stg.cliq.go.android.keyupdater.services.ble.pd

import com.assaabloy.stg.cliq.go.android.keyupdater.services.BlePd
import org.apache.commons.collections4.Predicate
import app.cache.notify.MacAddress

/**
 * Matcher class for PD's and [MacAddress].
 */
class BlePdHasMacAddressPredicate(
    private val macAddress: MacAddress
) : Predicate<BlePd> {

    override fun evaluate(key: BlePd?): Boolean {
        return key != null && macAddress == key.macAddress
    }
}
