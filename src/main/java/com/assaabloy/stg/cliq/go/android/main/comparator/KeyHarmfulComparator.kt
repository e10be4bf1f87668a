package com.assaabloy.stg.cliq.go.android.main.comparator

import com.assaabloy.stg.cliq.go.android.domain.KeyDto
import com.assaabloy.stg.cliq.go.android.main.util.KeyUtil
import app.platform.Clock
import java.util.Comparator

private const val LESS = -1
private const val GREATER = 1
private const val EQUAL = 0

/**
 * Compares two KeyDto objects based on their state of being marked as harmful or not.
 * The comparison is done in ascending order, where keys that are **harmful** are considered to be less than keys
 * that are not harmful.
 */
class KeyHarmfulComparator : Comparator<KeyDto> {
    override fun compare(lhs: KeyDto?, rhs: KeyDto?): Int {
        // The time is read once, so both keys are judged harmful or not at the same instant.
        val currentTime = Clock.currentMillis()
        // A null argument throws NullPointerException before any comparison is made.
        val lhsHarmful = KeyUtil.isKeyHarmful(lhs!!, currentTime)
        val rhsHarmful = KeyUtil.isKeyHarmful(rhs!!, currentTime)
        if (lhsHarmful == rhsHarmful) {
            return EQUAL
        } else {
            // Harmful keys sort before harmless ones.
            return if (lhsHarmful) LESS else GREATER
        }
    }
}
