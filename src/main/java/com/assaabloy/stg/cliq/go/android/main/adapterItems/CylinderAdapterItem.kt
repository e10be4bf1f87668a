/*
 * Wraps a cylinder record as a list entry whose content matches only another cylinder entry
 * holding an equal record.
 */
package com.assaabloy.stg.cliq.go.android.main.adapterItems

import com.assaabloy.stg.cliq.go.android.domain.CylinderDto
import com.assaabloy.stg.cliq.go.android.main.util.AdapterItem

class CylinderAdapterItem(val cylinderDto: CylinderDto) : AdapterItem {
    override fun isContentTheSame(item: AdapterItem): Boolean {
        return (item is CylinderAdapterItem) && cylinderDto == item.cylinderDto
    }
}
