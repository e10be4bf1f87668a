/*
 * Holds a title id as a list entry; content comparison ignores titleId and defers to the
 * AdapterItem default.
 */
package com.assaabloy.stg.cliq.go.android.main.adapterItems

import com.assaabloy.stg.cliq.go.android.main.util.AdapterItem

class HeaderAdapterItem(val titleId: Int) : AdapterItem {
    override fun isContentTheSame(item: AdapterItem): Boolean {
        return super.isContentTheSame(item)
    }
}
