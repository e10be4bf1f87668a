/*
 * Abstract base for USB events keyed by serial number. It gives subclasses value equality, hashing
 * and a builder-made string over that one field.
 */
package com.assaabloy.stg.cliq.go.android.keyupdater.messages.internal.usb.pd

import org.apache.commons.lang3.builder.ToStringBuilder

import java.io.Serializable
import java.util.Objects

/**
 * Base implementation depicting events related to a device identified by a serial number.
 */
abstract class UsbDeviceEvent protected constructor(val serialNumber: String) : Serializable {

    override fun equals(o: Any?): Boolean {
        if (this === o) return true
        // Comparing runtime classes keeps different subclasses with the same serial number
        // unequal.
        if (o == null || javaClass != o.javaClass) return false
        val that = o as UsbDeviceEvent
        return serialNumber == that.serialNumber
    }

    override fun hashCode(): Int {
        // Objects.hash gives 31 plus the string's hash, so the serial "A" hashes to 96.
        return Objects.hash(serialNumber)
    }

    override fun toString(): String {
        val builder = ToStringBuilder(this)
        builder.append("serialNumber", serialNumber)
        return builder.toString()
    }

    companion object {
        private const val serialVersionUID = -2786870853723228568L
    }
}
