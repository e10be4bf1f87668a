/*
 * Orders keys so that those KeyUtil judges harmful for the one cylinder given at construction come
 * first; keys that are both harmful or both not harmful tie.
 */
package com.assaabloy.stg.cliq.go.android.main.comparator

import com.assaabloy.stg.cliq.go.android.domain.CylinderDto
import com.assaabloy.stg.cliq.go.android.domain.KeyDto
import com.assaabloy.stg.cliq.go.android.main.util.KeyUtil
import app.platform.Clock
import java.io.Serializable
import java.util.Comparator

private const val LESS = -1
private const val GREATER = 1
private const val EQUAL = 0

/**
 * The cylinder is kept as a field and serialized with the comparator, so serializing it needs
 * CylinderDto to be serializable.
 */
class KeyHarmfulForCylinderComparator(private val cylinder: CylinderDto) : Comparator<KeyDto>, Serializable {

    companion object {
        private const val serialVersionUID = -6376870063101037315L
    }

    override fun compare(lhs: KeyDto?, rhs: KeyDto?): Int {
        val currentTime = Clock.currentMillis()
        val lhsHarmful = KeyUtil.isKeyHarmfulForCylinder(lhs!!, cylinder, currentTime)
        val rhsHarmful = KeyUtil.isKeyHarmfulForCylinder(rhs!!, cylinder, currentTime)
        return if (lhsHarmful == rhsHarmful) {
            EQUAL
        } else {
            if (lhsHarmful) LESS else GREATER
        }
    }
}
