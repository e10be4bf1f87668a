/*
 * Moves keys whose cliqIdentity is in a given set ahead of all others. With an empty set every
 * pair ties, so the comparator has no effect in a chain.
 */
package com.assaabloy.stg.cliq.go.android.main.comparator

import com.assaabloy.stg.cliq.go.android.domain.KeyDto
import app.key.CliqIdentity
import java.io.Serializable
import java.util.Comparator
import java.util.HashSet

private const val LESS = -1
private const val GREATER = 1
private const val EQUAL = 0

/**
 * The identities are copied into a HashSet, so later changes to the caller's collection do not
 * change the ordering, and duplicates collapse.
 */
class KeyInPdComparator(keyInPdCliqIds: Collection<CliqIdentity>) : Comparator<KeyDto>, Serializable {

    /** key cliqids that has been classified as keys in pd **/
    private val keyInPdCliqIds = HashSet(keyInPdCliqIds)

    companion object {
        private const val serialVersionUID = 5341484247928446227L
    }

    override fun compare(lhs: KeyDto, rhs: KeyDto): Int {

        /** check if detection list is 0 **/
        if (keyInPdCliqIds.isNotEmpty()) {

            val leftIsInPi = keyInPdCliqIds.contains(lhs.cliqIdentity)
            val rightIsInPi = keyInPdCliqIds.contains(rhs.cliqIdentity)

            if (leftIsInPi && !rightIsInPi) {
                return LESS
            } else if (rightIsInPi && !leftIsInPi) {
                return GREATER
            }
        }
        return EQUAL
    }
}
