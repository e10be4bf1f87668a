/*
 * Orders keys by their handed-out and blocked flags.
 */
package com.assaabloy.stg.cliq.go.android.main.comparator

import com.assaabloy.stg.cliq.go.android.domain.KeyDto
import java.io.Serializable
import java.util.Comparator

private const val LESS = -1
private const val GREATER = 1
private const val EQUAL = 0

/**
 * Comparator for comparing two keys based on their state.
 */
class KeyStateComparator : Comparator<KeyDto>, Serializable {

    companion object {
        private const val serialVersionUID = 4603400837902217969L
    }

    override fun compare(lhs: KeyDto, rhs: KeyDto): Int {
        if (lhs.isSameState(rhs) || (!lhs.isHandedOut && !lhs.isBlocked && !rhs.isHandedOut && !rhs.isBlocked)) {
            return EQUAL
        }
        // Traced for keys with at most one flag set: handed out sorts before neither, and neither
        // sorts before blocked; e.g. a blocked lhs against an idle rhs gives GREATER.
        return if (!lhs.isHandedOut && !rhs.isBlocked) GREATER else LESS
    }
}
