/*
 * Reads and writes the directory service URL in a private SharedPreferences file through
 * DirectoryServiceUrlStorage, and logs each access.
 */
package com.assaabloy.stg.cliq.go.android.main.developer

import android.content.Context
import com.assaabloy.stg.cliq.android.common.util.ContextProvider
import com.assaabloy.stg.cliq.go.android.DirectoryServiceUrlStorage
import com.assaabloy.stg.cliq.go.android.domain.log.Logger

private const val DS_URL_PREFERENCES_NAME = "__ds__"

class GeneralSettings {

    companion object {
        private const val TAG = "GeneralSettings"
    }

    private val logger = Logger(this, TAG)

    /**
     * The preferences are opened when each GeneralSettings instance is constructed.
     */
    private val directoryServiceUrlStorage =
        DirectoryServiceUrlStorage(ContextProvider.getSharedPreferences(DS_URL_PREFERENCES_NAME, Context.MODE_PRIVATE))

    fun getDsUrl(): String {
        logger.info("getDsUrl()")
        // The non-null assertion throws a NullPointerException if the storage returns no URL.
        return directoryServiceUrlStorage.get()!!
    }

    fun setDsUrl(value: String) {
        logger.info("setDsUrl(dsUrl=[%s])".format(value))
        directoryServiceUrlStorage.set(value)
    }
}
