/*
 * Maps each BlePd, in iteration order, to one BlePdAdapterItem in a new list; empty input gives an
 * empty list.
 */
package com.assaabloy.stg.cliq.go.android.main.pds

import com.assaabloy.stg.cliq.go.android.keyupdater.services.BlePd

object BlePdAdapterItemUtil {
    @JvmStatic
    fun convertToAdapterItems(pds: Iterable<BlePd>): List<BlePdAdapterItem> {
        val adapterItems = mutableListOf<BlePdAdapterItem>()

        for (pd in pds) {
            adapterItems.add(BlePdAdapterItem(pd))
        }

        return adapterItems
    }
}
