/*
 * Abstract USB event that adds an error code to the serial number. Equality, hashing and text
 * output each combine the base class's result with errorCode through the Commons Lang builders.
 */
package com.assaabloy.stg.cliq.go.android.keyupdater.messages.internal.usb.pd

import org.apache.commons.lang3.builder.EqualsBuilder
import org.apache.commons.lang3.builder.HashCodeBuilder
import org.apache.commons.lang3.builder.ToStringBuilder

/**
 * Notifies that an error has occurred with the device identified with the serial number.
 */
abstract class ErrorUsbDeviceEvent(serialNumber: String,
                                   val errorCode: String)
    : UsbDeviceEvent(serialNumber) {

    override fun equals(o: Any?): Boolean {
        if (this === o) return true
        if (o == null || javaClass != o.javaClass) return false
        val that = o as ErrorUsbDeviceEvent
        val builder = EqualsBuilder()
        // The base check compares runtime class and serial number, so equal events need the same
        // class, serial number and error code.
        builder.appendSuper(super.equals(that))
        builder.append(errorCode, that.errorCode)
        return builder.isEquals
    }

    override fun hashCode(): Int {
        val builder = HashCodeBuilder(17, 37)
        // Starts from 17*37 = 629 plus the base hash, then multiplies by 37 and adds the error
        // code's hash.
        builder.appendSuper(super.hashCode())
        builder.append(errorCode)
        return builder.toHashCode()
    }

    override fun toString(): String {
        val builder = ToStringBuilder(this)
        builder.appendSuper(super.toString())
        builder.append("errorCode", errorCode)
        return builder.toString()
    }

    companion object {
        private const val serialVersionUID = 7199099260597300410L
    }
}
