package com.assaabloy.stg.cliq.go.android.main.discovery

import app.ble.cliq.pairing.BlePeripheral
import com.assaabloy.stg.cliq.go.android.main.util.AdapterItem

/**
 * Represents an Adapter Item of the [BleCliqPdConnectionSelectionListAdapter] and the corresponding [RecyclerView],
 * where each instance is represented by an entry in the list/RecyclerView.
 *
 * The instances should be created from a [BlePeripheral] using utility methods in [BleCliqPdConnectionAdapterItemUtil].
 *
 * @see BleCliqPdConnectionAdapterItemUtil
 * @see BlePeripheral
 */
data class BleCliqPdConnectionAdapterItem(
    val pdConnection: BlePeripheral
) : AdapterItem
