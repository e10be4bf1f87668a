/*
 * Puts hardware entities with a pending job before those without; when both or neither have one it
 * returns EQUAL, so a chain can decide.
 */
package com.assaabloy.stg.cliq.go.android.main.comparator

import com.assaabloy.stg.cliq.go.android.domain.HardwareEntity
import java.io.Serializable
import java.util.Comparator

private const val LESS = -1
private const val GREATER = 1
private const val EQUAL = 0

class HardwarePendingFirstComparator<T : HardwareEntity> : Comparator<T>, Serializable {

    companion object {
        private const val serialVersionUID = 4922387447001819661L
    }

    override fun compare(lhs: T?, rhs: T?): Int {
        // A null argument throws NullPointerException through !!.
        val lhsPending = lhs!!.hasPendingJob()
        val rhsPending = rhs!!.hasPendingJob()
        if (lhsPending && !rhsPending) {
            return LESS
        } else if (!lhsPending && rhsPending) {
            return GREATER
        } else {
            return EQUAL
        }
    }
}
