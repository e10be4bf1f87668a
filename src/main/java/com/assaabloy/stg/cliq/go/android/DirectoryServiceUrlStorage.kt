/*
 * Stores one URL string in the given SharedPreferences under a single key; get returns null when
 * none is stored.
 */
package com.assaabloy.stg.cliq.go.android

import android.content.SharedPreferences

class DirectoryServiceUrlStorage(private val sharedPreferences: SharedPreferences) {

    companion object {
        private const val KEY = "URL"
    }

    /**
     * Clears the whole preferences file, not just the URL key.
     */
    fun clear() {
        sharedPreferences.edit().clear().apply()
    }

    fun get(): String? {
        return sharedPreferences.getString(KEY, null)
    }

    fun set(dsUrl: String) {
        sharedPreferences.edit().putString(KEY, dsUrl).apply()
    }
}
