/*
 * Holds a request code and one of three results, exposing each result as a boolean property.
 * Equality, hash code and string form are all built from just the request code and result, using
 * the Apache Commons Lang builders. Only objects of the exact same runtime class can compare
 * equal.
 */
package com.assaabloy.stg.cliq.go.android.permission.messages

import org.apache.commons.lang3.builder.EqualsBuilder
import org.apache.commons.lang3.builder.HashCodeBuilder
import org.apache.commons.lang3.builder.ToStringBuilder

abstract class PermissionMessage(val requestCode: Int, private val result: Result) {
    enum class Result {
        GRANTED, DENIED, CANCELLED
    }

    val isGranted: Boolean
        get() = result == Result.GRANTED

    val isDenied: Boolean
        get() = result == Result.DENIED

    val isCancelled: Boolean
        get() = result == Result.CANCELLED

    override fun equals(obj: Any?): Boolean {
        if (this === obj) {
            return true
        }
        // Compares javaClass rather than using an is check, so two different subclasses holding
        // the same code and result stay unequal.
        if (obj == null || javaClass != obj.javaClass) {
            return false
        }

        val that = obj as PermissionMessage
        return EqualsBuilder()
            .append(requestCode, that.requestCode)
            .append(result, that.result)
            .isEquals
    }

    override fun hashCode(): Int {
        return HashCodeBuilder(17, 37)
            .append(requestCode)
            .append(result)
            .toHashCode()
    }

    override fun toString(): String {
        return ToStringBuilder(this)
            .append("requestCode", requestCode)
            .append("result", result)
            .toString()
    }
}
