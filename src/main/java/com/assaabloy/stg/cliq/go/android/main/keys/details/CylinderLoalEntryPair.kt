/*
 * Pairs a cylinder with its optional LOAL entry, which defaults to null, and reports whether that
 * entry is present.
 */
package com.assaabloy.stg.cliq.go.android.main.keys.details

import com.assaabloy.stg.cliq.go.android.domain.CylinderDto
import com.assaabloy.stg.cliq.go.android.domain.LoalEntryDto

data class CylinderLoalEntryPair(val cylinder: CylinderDto, val loalEntry: LoalEntryDto? = null){
    fun hasLoalEntry(): Boolean = loalEntry != null
}
