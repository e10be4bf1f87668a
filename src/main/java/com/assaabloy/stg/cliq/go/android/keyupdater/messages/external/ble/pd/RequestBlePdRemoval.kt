/*
 * Serializable message naming one MAC address. Equality, hashing and string output are all built
 * from that single field through the Commons Lang builders, so two requests for the same address
 * compare equal and hash alike.
 */
package com.assaabloy.stg.cliq.go.android.keyupdater.messages.external.ble.pd

import app.cache.notify.MacAddress

import org.apache.commons.lang3.builder.EqualsBuilder
import org.apache.commons.lang3.builder.HashCodeBuilder
import org.apache.commons.lang3.builder.ToStringBuilder

import java.io.Serializable

class RequestBlePdRemoval(private val macAddress: MacAddress) : Serializable {

    fun getMacAddress(): MacAddress {
        return macAddress
    }

    override fun equals(o: Any?): Boolean {
        if (this === o) return true
        // Requires the exact same runtime class, so an instance of a subclass never equals a plain
        // request.
        if (o == null || javaClass != o.javaClass) return false
        val that = o as RequestBlePdRemoval
        val builder = EqualsBuilder()
        builder.append(macAddress, that.macAddress)
        return builder.isEquals
    }

    override fun hashCode(): Int {
        // Gives 17*37 = 629 plus the address's own hash code.
        val builder = HashCodeBuilder(17, 37)
        builder.append(macAddress)
        return builder.toHashCode()
    }

    override fun toString(): String {
        val builder = ToStringBuilder(this)
        builder.append("macAddress", macAddress)
        return builder.toString()
    }

    companion object {
        private const val serialVersionUID = -3689929039308581826L
    }
}
