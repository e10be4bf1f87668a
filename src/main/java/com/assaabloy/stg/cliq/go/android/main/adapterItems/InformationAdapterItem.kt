/*
 * Holds an information id as a list entry; content matches only another information entry with the
 * same id.
 */
package com.assaabloy.stg.cliq.go.android.main.adapterItems

import com.assaabloy.stg.cliq.go.android.main.util.AdapterItem

class InformationAdapterItem(val informationId: Int) : AdapterItem {
    override fun isContentTheSame(item: AdapterItem): Boolean {
        return item is InformationAdapterItem && informationId == item.informationId
    }
}
