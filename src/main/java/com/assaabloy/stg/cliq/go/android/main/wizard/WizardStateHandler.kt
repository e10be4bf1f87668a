/*
 * Holds data shared by wizard steps in a concurrent map from String to Serializable. Typed get and
 * set treat a null value as removal. toSerializable copies the map into a HashMap so it can be
 * stored in a Bundle. parseFromSerializable rebuilds a handler from that copy and returns an empty
 * handler for null.
 */
package com.assaabloy.stg.cliq.go.android.main.wizard

import org.apache.commons.lang3.Validate
import org.apache.commons.lang3.builder.EqualsBuilder
import org.apache.commons.lang3.builder.HashCodeBuilder

import java.io.Serializable
import java.util.HashMap
import java.util.concurrent.ConcurrentHashMap

open class WizardStateHandler {
    private val data: MutableMap<String, Serializable>

    constructor() {
        this.data = ConcurrentHashMap()
    }

    /**
     * Copies the given map. ConcurrentHashMap rejects null keys and values, so a map holding
     * either makes this constructor throw.
     */
    constructor(map: Map<String, Serializable>) {
        Validate.notNull(map)
        this.data = ConcurrentHashMap(map)
    }

    fun clear() {
        this.data.clear()
    }

    override
    fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other == null || javaClass != other.javaClass) {
            return false
        }
        val rhs = other as WizardStateHandler?
        return EqualsBuilder().append(this.data, rhs!!.data).isEquals
    }

    /**
     * The cast is unchecked, so asking for the wrong type fails with ClassCastException only where
     * the caller uses the result.
     */
    open operator fun <T : Serializable> get(name: String): T? {
        Validate.notNull(name)
        @Suppress("UNCHECKED_CAST")
        return this.data[name] as T?
    }

    /**
     * defaultValue is returned only when the key is absent, because stored values are never null.
     */
    open operator fun <T : Serializable> get(name: String, defaultValue: T): T {
        val obj = get<T>(name)
        return obj ?: defaultValue
    }

    fun <T : Serializable> getList(name: String): List<T>? {
        Validate.notNull(name)
        @Suppress("UNCHECKED_CAST")
        return this.data[name] as List<T>?
    }


    override
    fun hashCode(): Int {
        return HashCodeBuilder(17, 37).append(this.data).toHashCode()
    }

    open fun remove(name: String) {
        this.data.remove(name)
    }

    /**
     * A null value removes the key, since the backing map cannot store nulls.
     */
    open operator fun set(name: String, value: Serializable?) {
        Validate.notNull(name)
        if (value == null) {
            this.data.remove(name)
        } else {
            this.data[name] = value
        }
    }

    /**
     * Returns a copy, so later changes to the handler do not alter what was already written to a
     * Bundle.
     */
    fun toSerializable(): Serializable {
        return HashMap(this.data)
    }

    companion object {
        @JvmStatic
        fun parseFromSerializable(serializable: Serializable?): WizardStateHandler {
            if (serializable == null) {
                return WizardStateHandler()
            }
            @Suppress("UNCHECKED_CAST")
            return WizardStateHandler(serializable as Map<String, Serializable>)
        }
    }
}
