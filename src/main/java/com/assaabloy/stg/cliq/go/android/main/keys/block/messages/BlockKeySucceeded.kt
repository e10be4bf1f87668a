/*
 * An event-bus message reporting that a key was blocked, carrying two flags: whether a replacement
 * key was assigned and whether cylinders were affected. Equality and hashing cover both flags, so
 * subclasses compare by flags too; for example, BlockKeySucceededWithAssignment() equals
 * BlockKeySucceeded(true, false).
 */
package com.assaabloy.stg.cliq.go.android.main.keys.block.messages

import org.apache.commons.lang3.builder.EqualsBuilder
import org.apache.commons.lang3.builder.HashCodeBuilder
import org.apache.commons.lang3.builder.ToStringBuilder

open class BlockKeySucceeded(
        val isAssignment: Boolean = false,
        private val affectedCylinders: Boolean = false) {

    fun hasAffectedCylinders(): Boolean {
        return this.affectedCylinders
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        // Any subclass passes this check, so equality ignores the concrete class.
        if (other !is BlockKeySucceeded) {
            return false
        }
        val rhs = other as BlockKeySucceeded
        return EqualsBuilder()
                .append(this.isAssignment, rhs.isAssignment)
                .append(this.affectedCylinders, rhs.affectedCylinders)
                .isEquals()
    }

    override fun hashCode(): Int {
        // 17 and 37 are the builder's seed and multiplier; equal flag pairs give equal hash codes,
        // matching equals.
        return HashCodeBuilder(17, 37)
                .append(this.isAssignment)
                .append(this.affectedCylinders)
                .toHashCode()
    }

    override fun toString(): String {
        return ToStringBuilder(this)
                .append("assignment", this.isAssignment)
                .append("affectedCylinders", this.affectedCylinders)
                .toString()
    }
}
