/*
 * Wraps one BlePd as a list row whose content equality compares the wrapped BlePd, while the
 * nested Listener reports remove taps by MAC address.
 */
package com.assaabloy.stg.cliq.go.android.main.pds

import com.assaabloy.stg.cliq.go.android.keyupdater.services.BlePd
import com.assaabloy.stg.cliq.go.android.main.util.AdapterItem

import app.cache.notify.MacAddress

data class BlePdAdapterItem(val blePd: BlePd) : AdapterItem {
    interface Listener {
        fun onRemovePdClicked(macAddress: MacAddress)
    }

    override fun isContentTheSame(item: AdapterItem): Boolean =
        item is BlePdAdapterItem && blePd == item.blePd
}
