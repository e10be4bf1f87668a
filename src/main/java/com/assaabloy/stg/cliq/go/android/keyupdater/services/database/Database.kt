package com.assaabloy.stg.cliq.go.android.keyupdater.services.database

/**
 * Generic key-value store contract. Calling remove with an absent key must have no effect.
 */
interface Database <Key, Value> {

    /**
     * How many entities this database contains, at this time.
     */
    fun size(): Int

    /**
     * Returns true if the supplied key is present in the collection.
     */
    operator fun contains(key: Key): Boolean

    /**
     * Returns all entries in the database
     */
    fun list(): Map<Key, Value>

    /**
     * Add new entity to the database.
     */
    fun put(key: Key, value: Value)

    /**
     * Remove an entity from the database. If no such element is present, this operation
     * will have no effect.
     */
    fun remove(key: Key)
}
