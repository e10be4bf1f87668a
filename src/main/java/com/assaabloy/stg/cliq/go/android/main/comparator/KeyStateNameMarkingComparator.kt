/*
 * Orders keys by chaining three comparators: key state first, then name, then hardware marking.
 * Each later comparator decides only when all earlier ones return zero.
 */
package com.assaabloy.stg.cliq.go.android.main.comparator

import com.assaabloy.stg.cliq.go.android.domain.KeyDto

import org.apache.commons.collections4.comparators.ComparatorChain

import java.io.Serializable

class KeyStateNameMarkingComparator : Comparator<KeyDto>, Serializable {
    override fun compare(lhs: KeyDto, rhs: KeyDto): Int = comparatorChain.compare(lhs, rhs)

    private val comparatorChain = ComparatorChain<KeyDto>(listOf(
            KeyStateComparator(),
            KeyNameComparator(),
            HardwareMarkingComparator()
    ))

    companion object {
        private const val serialVersionUID = -2516551739589440929L
    }
}
