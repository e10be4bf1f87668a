/*
 * Orders cylinder/LOAL pairs so that pairs holding a LOAL entry come first. Pairs that both hold
 * an entry are ordered by a LoalPendingFirstComparator built from the cylinder map.
 */
package com.assaabloy.stg.cliq.go.android.main.keys.details

import com.assaabloy.stg.cliq.go.android.domain.CylinderDto
import com.assaabloy.stg.cliq.go.android.main.comparator.LoalPendingFirstComparator

import java.io.Serializable
import java.util.Comparator

class CylinderLoalPairPendingFirstComparator(cylinders: Map<String, CylinderDto>?) : Comparator<CylinderLoalEntryPair>, Serializable {
    /**
     * The cylinders map must be non-null, or the !! throws NullPointerException when this
     * comparator is constructed.
     */
    private val loalComparator = LoalPendingFirstComparator(cylinders!!)

    // Pairs without a LOAL entry are sorted after those that have one
    override fun compare(lhs: CylinderLoalEntryPair, rhs: CylinderLoalEntryPair): Int {
        val lhsLoalEntry = lhs.loalEntry
        val rhsLoalEntry = rhs.loalEntry
        return when {
            // Two pairs without entries compare equal, so a stable sort keeps their incoming
            // order.
            lhsLoalEntry == null && rhsLoalEntry == null -> 0
            // For example, a left pair with no entry against a right pair with one returns 1, so
            // the left pair sorts later.
            lhsLoalEntry == null -> 1
            rhsLoalEntry == null -> -1
            else -> loalComparator.compare(lhsLoalEntry, rhsLoalEntry)
        }
    }

    companion object {
        private const val serialVersionUID: Long = -9206726085203232700L
    }
}
