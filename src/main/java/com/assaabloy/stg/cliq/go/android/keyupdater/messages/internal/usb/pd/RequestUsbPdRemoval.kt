/*
 * Serializable request naming a USB device by serial number. Equality, hashing and text output
 * depend only on that string and are built through the Commons Lang builders.
 */
package com.assaabloy.stg.cliq.go.android.keyupdater.messages.internal.usb.pd

import org.apache.commons.lang3.builder.EqualsBuilder
import org.apache.commons.lang3.builder.HashCodeBuilder
import org.apache.commons.lang3.builder.ToStringBuilder

import java.io.Serializable

class RequestUsbPdRemoval(val serialNumber: String) : Serializable {

    override fun equals(o: Any?): Boolean {
        if (this === o) return true
        // An exact class match is required, so subclasses never equal this type.
        if (o == null || javaClass != o.javaClass) return false
        val that = o as RequestUsbPdRemoval
        val builder = EqualsBuilder()
        builder.append(serialNumber, that.serialNumber)
        return builder.isEquals
    }

    override fun hashCode(): Int {
        val builder = HashCodeBuilder(17, 37)
        // For the serial "A" (hash 65), the result is 17*37 + 65 = 694.
        builder.append(serialNumber)
        return builder.toHashCode()
    }

    override fun toString(): String {
        val builder = ToStringBuilder(this)
        builder.append("serialNumber", serialNumber)
        return builder.toString()
    }

    companion object {
        private const val serialVersionUID = -3689929039308581826L
    }
}
