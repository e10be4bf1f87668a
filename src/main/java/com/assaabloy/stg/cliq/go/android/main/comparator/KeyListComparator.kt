/*
 * Sorts keys by state, then name, then marking, using a ComparatorChain that stops at the first
 * comparator returning non-zero.
 */
package com.assaabloy.stg.cliq.go.android.main.comparator

import com.assaabloy.stg.cliq.go.android.domain.KeyDto
import org.apache.commons.collections4.comparators.ComparatorChain
import java.io.Serializable
import java.util.Comparator

class KeyListComparator : Comparator<KeyDto>, Serializable {

    companion object {
        private const val serialVersionUID = 7809716024892842459L
    }

    /**
     * Unlike the cylinder-edit ordering, no key is ranked by membership, harmfulness or pending
     * hardware here.
     */
    private val comparatorChain = ComparatorChain(
        listOf(
            KeyStateComparator(),
            KeyNameComparator(),
            HardwareMarkingComparator()
        )
    )

    override fun compare(lhs: KeyDto, rhs: KeyDto): Int {
        return comparatorChain.compare(lhs, rhs)
    }
}
