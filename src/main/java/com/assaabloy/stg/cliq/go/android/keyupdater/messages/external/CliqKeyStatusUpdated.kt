/*
 * Event saying a key container's status changed. A null key means the update covers all BLE PDs,
 * which is how forAllBlePds builds it. forBlePd and forUsbPd build events for a single container.
 * Equality and hashing depend only on the key and the exact runtime class, so two "all" events
 * compare equal.
 */
package com.assaabloy.stg.cliq.go.android.keyupdater.messages.external

import com.assaabloy.stg.cliq.go.android.domain.AbstractKeyContainer
import com.assaabloy.stg.cliq.go.android.keyupdater.services.BlePd
import com.assaabloy.stg.cliq.go.android.keyupdater.services.UsbPd

import org.apache.commons.lang3.builder.EqualsBuilder
import org.apache.commons.lang3.builder.HashCodeBuilder

class CliqKeyStatusUpdated {
    val key: AbstractKeyContainer?

    constructor() {
        // Null is the marker for an event that covers all BLE PDs.
        key = null
    }

    constructor(key: AbstractKeyContainer) {
        this.key = key
    }

    override fun equals(other: Any?): Boolean {
        return when {
            this === other -> true
            // The exact-class check keeps a subclass instance from comparing equal to this class.
            other == null || javaClass != other.javaClass -> false
            else -> EqualsBuilder().append(key, (other as CliqKeyStatusUpdated).key).isEquals()
        }
    }

    override fun hashCode(): Int {
        // With a null key the builder multiplies by 37 and adds 0, giving 17 * 37 = 629 for every
        // all-PDs event.
        return HashCodeBuilder(17, 37).append(key).toHashCode()
    }

    override fun toString(): String {
        return "CliqKeyStatusUpdated{" +
            "key=" + key +
            '}'
    }

    companion object {
        @JvmStatic
        fun forAllBlePds(): CliqKeyStatusUpdated {
            return CliqKeyStatusUpdated()
        }

        @JvmStatic
        fun forBlePd(pd: BlePd): CliqKeyStatusUpdated =
            CliqKeyStatusUpdated(pd)

        @JvmStatic
        fun forUsbPd(pd: UsbPd): CliqKeyStatusUpdated =
            CliqKeyStatusUpdated(pd)
    }
}
