/*
 * Orders any HardwareEntity by its marking, handing the string comparison to StringComparator.
 */
package com.assaabloy.stg.cliq.go.android.main.comparator

import com.assaabloy.stg.cliq.go.android.domain.HardwareEntity
import java.io.Serializable
import java.util.Comparator

/**
 * This comparator is really a string-comparator comparing the hardware markings.
 */
class HardwareMarkingComparator<T : HardwareEntity> : Comparator<T>, Serializable {

    companion object {
        private const val serialVersionUID = -9008409256807128811L
    }

    private val stringComparator = StringComparator()

    /**
     * The parameters are nullable, but the !! makes a null argument throw NullPointerException.
     */
    override fun compare(lhs: T?, rhs: T?): Int {
        return stringComparator.compare(lhs!!.marking, rhs!!.marking)
    }
}
