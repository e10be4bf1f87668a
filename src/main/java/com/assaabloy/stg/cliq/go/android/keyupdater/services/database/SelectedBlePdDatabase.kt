/*
 * Keeps a string-to-string map, MAC address to BLE name, in a private SharedPreferences file. put
 * writes only a key that is absent, and remove edits only when the key exists. Writes go through
 * apply, so the in-memory values change at once while the disk write happens asynchronously.
 */
package com.assaabloy.stg.cliq.go.android.keyupdater.services.database

import android.content.Context
import android.content.SharedPreferences

import com.assaabloy.stg.cliq.go.android.domain.log.Logger

import app.platform.AppContext

import java.util.Locale

open class SelectedBlePdDatabase
/**
 * The constructor taking preferences is private, so callers can only use the no-argument
 * constructor bound to the fixed file name.
 */
private constructor(private val preferences: SharedPreferences) : Database<String, String> {

    private val logger = Logger(this, TAG)

    /**
     * Default constructor, backed by the app's private shared preferences.
     */
    constructor() : this(AppContext.getSharedPreferences(NAME, Context.MODE_PRIVATE))

    override operator fun contains(macAddress: String): Boolean {
        logger.verbose(String.format("contains(macAddress=[%s])", macAddress))
        val contains = preferences.contains(macAddress)
        Logger.verbose(TAG, String.format("The database %s contain mac address %s", if (contains) "did" else "didn't", macAddress))
        return contains
    }

    override fun list(): Map<String, String> {
        logger.debug("list()")
        // The cast is unchecked: it assumes every stored value is a String, as put writes.
        val result = preferences.all as Map<String, String>
        logger.verbose(String.format(Locale.ROOT, "Number of elements in database: %d", result.size))
        return result
    }

    override fun size() = preferences.all.size

    override fun put(macAddress: String, bleName: String) {
        logger.debug(String.format("add(macAddress=[%s], bleName=[%s)", macAddress, bleName))
        // An existing key is never overwritten. For example, put("A", "x") followed by put("A",
        // "y") leaves "x"; to change a name, remove the key first.
        if (!this.preferences.contains(macAddress)) {
            this.preferences.edit().putString(macAddress, bleName).apply()
        }
    }

    override fun remove(macAddress: String) {
        logger.debug(String.format("remove(macAddress=[%s])", macAddress))
        if (this.preferences.contains(macAddress)) {
            this.preferences.edit().remove(macAddress).apply()
        }
    }

    companion object {

        private const val TAG = "SelectedBlePdDatabase"

        private const val NAME = "selected_pd_devices"
    }

}
