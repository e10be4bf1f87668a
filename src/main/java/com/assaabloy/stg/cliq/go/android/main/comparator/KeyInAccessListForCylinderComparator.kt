/*
 * Sorts keys relative to one cylinder through a ComparatorChain whose first non-zero result wins:
 * harmful for the cylinder, then a pending authorization entry for it, then state, name and
 * marking.
 */
package com.assaabloy.stg.cliq.go.android.main.comparator

import com.assaabloy.stg.cliq.go.android.domain.CylinderDto
import com.assaabloy.stg.cliq.go.android.domain.KeyDto
import org.apache.commons.collections4.comparators.ComparatorChain
import java.io.Serializable
import java.util.Comparator

class KeyInAccessListForCylinderComparator(cylinder: CylinderDto) : Comparator<KeyDto>, Serializable {

    companion object {
        private const val serialVersionUID = -6096925943483525475L
    }

    /**
     * The cylinder is not stored here; only the first two comparators keep it.
     */
    private val comparatorChain = ComparatorChain(
        listOf(
            KeyHarmfulForCylinderComparator(cylinder),
            KeyPendingLoalFirstComparator(cylinder),
            KeyStateComparator(),
            KeyNameComparator(),
            HardwareMarkingComparator()
        )
    )

    override fun compare(lhs: KeyDto, rhs: KeyDto): Int {
        return comparatorChain.compare(lhs, rhs)
    }
}
