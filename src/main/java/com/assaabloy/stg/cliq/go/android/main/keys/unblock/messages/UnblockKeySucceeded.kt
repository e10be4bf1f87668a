/*
 * Event object that reports a finished key unblock through two flags: whether cylinders were
 * assigned to a key, and whether any cylinders were affected. The flags are fixed at construction
 * and read through isAssignment and hasAffectedCylinders. Equality, hash code and string form all
 * derive from just these two flags, so the subclasses with preset flags compare equal to a base
 * instance carrying the same pair.
 */
package com.assaabloy.stg.cliq.go.android.main.keys.unblock.messages

import org.apache.commons.lang3.builder.EqualsBuilder
import org.apache.commons.lang3.builder.HashCodeBuilder
import org.apache.commons.lang3.builder.ToStringBuilder

open class UnblockKeySucceeded {

    private val assignment: Boolean
    private val affectedCylinders: Boolean

    val isAssignment: Boolean get() = assignment

    fun hasAffectedCylinders(): Boolean = affectedCylinders

    /**
     * The plain result, with both flags false, meaning no cylinders were affected and none were
     * assigned.
     */
    constructor() : this(false, false)

    constructor(assignment: Boolean, affectedCylinders: Boolean) {
        this.assignment = assignment
        this.affectedCylinders = affectedCylinders
    }


    override fun equals(obj: Any?): Boolean {
        if (this === obj) {
            return true
        }
        // An `is` check rather than a class comparison, so an UnblockKeySucceededWithAssignment
        // equals UnblockKeySucceeded(true, false).
        if (obj !is UnblockKeySucceeded) {
            return false
        }

        val eb = EqualsBuilder()
        eb.append(assignment, obj.assignment)
        eb.append(affectedCylinders, obj.affectedCylinders)

        return eb.isEquals
    }

    override fun hashCode(): Int {
        val hcb = HashCodeBuilder(17, 37)
        hcb.append(assignment)
        hcb.append(affectedCylinders)
        return hcb.toHashCode()
    }

    override fun toString(): String {
        val tsb = ToStringBuilder(this)
        tsb.append("assignment", assignment)
        tsb.append("affectedCylinders", affectedCylinders)
        return tsb.toString()
    }
}
