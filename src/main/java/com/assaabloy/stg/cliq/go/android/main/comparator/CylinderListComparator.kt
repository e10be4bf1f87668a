/*
 * Sorts cylinders with a ComparatorChain that asks each comparator in turn and returns the first
 * non-zero result: at-risk first, then pending hardware jobs, installed state, name and finally
 * marking.
 */
package com.assaabloy.stg.cliq.go.android.main.comparator

import com.assaabloy.stg.cliq.go.android.domain.CylinderDto
import org.apache.commons.collections4.comparators.ComparatorChain
import java.io.Serializable
import java.util.Comparator

class CylinderListComparator : Comparator<CylinderDto>, Serializable {

    /** Serial version UID for object serialization. */
    companion object {
        private const val serialVersionUID = -3871246851631736288L
    }

    private val comparatorChain = ComparatorChain(
        listOf(
            CylinderAtRiskComparator(),
            HardwarePendingFirstComparator(),
            CylinderStateComparator(),
            CylinderNameComparator(),
            HardwareMarkingComparator()
        )
    )

    /**
     * Returns 0 only when every comparator in the chain ties.
     */
    override fun compare(lhs: CylinderDto, rhs: CylinderDto): Int {
        return comparatorChain.compare(lhs, rhs)
    }
}
