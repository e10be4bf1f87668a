package com.assaabloy.stg.cliq.go.android.main.discovery

import app.ble.cliq.pairing.BlePeripheral

/**
 * Utility-class that helps with conversion of [BlePeripheral]s into the [BleCliqPdConnectionAdapterItem]s needed
 * by the [BleCliqPdConnectionSelectionListAdapter].
 *
 *  @see BlePeripheral
 *  @see BleCliqPdConnectionAdapterItem
 */
object BleCliqPdConnectionAdapterItemUtil {
    @JvmStatic
    fun convertToAdapterItems(list: Iterable<BlePeripheral>): List<BleCliqPdConnectionAdapterItem> {
        // Keeps input order, with one item per peripheral. An empty input gives an empty list.
        val adapterItems: MutableList<BleCliqPdConnectionAdapterItem> = mutableListOf()
        for (bleCliqPdConnection in list) {
            adapterItems.add(BleCliqPdConnectionAdapterItem(bleCliqPdConnection))
        }
        return adapterItems
    }
}
