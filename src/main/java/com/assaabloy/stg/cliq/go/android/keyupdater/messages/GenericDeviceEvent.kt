package com.assaabloy.stg.cliq.go.android.keyupdater.messages

import com.assaabloy.stg.cliq.go.android.domain.KeyContainerId

import org.apache.commons.lang3.builder.ToStringBuilder

import java.util.Objects

/**
 * Base for events about one key container, BLE or USB. Two events are equal only if they have the
 * same concrete class and id.
 */
abstract class GenericDeviceEvent protected constructor(val id: KeyContainerId) {
    override fun equals(other: Any?) = if (this === other) true else when {
        other == null || javaClass != other.javaClass -> false
        else -> id == (other as GenericDeviceEvent).id
    }

    override fun hashCode() = Objects.hash(id)

    override fun toString() = ToStringBuilder(this)
        .append("id", id)
        .toString()
}
