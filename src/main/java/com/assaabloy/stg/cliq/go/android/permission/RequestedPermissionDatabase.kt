/*
 * Persists, as one Boolean per permission name in a private SharedPreferences file, whether that
 * permission has ever been requested; unknown names read as false.
 */
package com.assaabloy.stg.cliq.go.android.permission

import android.content.Context
import android.content.SharedPreferences
import app.platform.AppContext

open class RequestedPermissionDatabase {

    private companion object {
        const val REQUESTED_PERMISSION_DATABASE_FILE_NAME = "requested_permission_database"
    }

    /**
     * Fetched anew on every access rather than kept in a field.
     */
    private val sharedPreferences: SharedPreferences
        get() = AppContext.getSharedPreferences(
            REQUESTED_PERMISSION_DATABASE_FILE_NAME, Context.MODE_PRIVATE
        )

    open fun isPermissionRequested(permission: String?): Boolean {
        return sharedPreferences.getBoolean(permission, false)
    }

    open fun setPermissionRequested(permission: String?) {
        // Writes only the first time; apply saves asynchronously.
        if (!isPermissionRequested(permission)) {
            sharedPreferences.edit().putBoolean(permission, true).apply()
        }
    }
}
