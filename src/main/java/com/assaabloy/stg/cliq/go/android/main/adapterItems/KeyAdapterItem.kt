/*
 * Wraps a key record as a list entry; isContentTheSame returns false for every item, even itself.
 */
package com.assaabloy.stg.cliq.go.android.main.adapterItems

import com.assaabloy.stg.cliq.go.android.domain.KeyDto
import com.assaabloy.stg.cliq.go.android.main.util.AdapterItem

class KeyAdapterItem(val key: KeyDto) : AdapterItem {
    override fun isContentTheSame(item: AdapterItem): Boolean {
        // Always reported as changed
        return false
    }
}
