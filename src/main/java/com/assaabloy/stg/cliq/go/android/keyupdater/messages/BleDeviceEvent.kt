/*
 * Serializable base class for events about one BLE device. Two events are equal only when they
 * have the same runtime class and the same MAC address. An event of another subclass with the same
 * address is therefore not equal.
 */
package com.assaabloy.stg.cliq.go.android.keyupdater.messages

import app.cache.notify.MacAddress

import org.apache.commons.lang3.builder.ToStringBuilder

import java.io.Serializable
import java.util.Objects

abstract class BleDeviceEvent protected constructor(val macAddress: MacAddress) : Serializable {
    override fun equals(other: Any?) = if (this === other) true else when {
        other == null || javaClass != other.javaClass -> false
        else -> macAddress == (other as BleDeviceEvent).macAddress
    }

    override fun hashCode() = Objects.hash(macAddress)

    override fun toString() = ToStringBuilder(this)
        .append("macAddress", macAddress)
        .toString()

    companion object {
        // Fixed so that serialized events stay compatible while the class shape is unchanged.
        private const val serialVersionUID = -5409393707391940638L
    }
}
