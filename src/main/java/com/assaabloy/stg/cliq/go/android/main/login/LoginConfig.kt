/*
 * Persists the alias of the last selected certificate in a private SharedPreferences file under
 * one key, which the three methods read, remove or overwrite.
 */
package com.assaabloy.stg.cliq.go.android.main.login

import android.content.Context
import android.content.SharedPreferences
import com.assaabloy.stg.cliq.android.common.util.ContextProvider

private const val PREFERENCES_NAME = "__login_preferences__"
private const val PREFERENCES_SELECTED_CERTIFICATE_KEY = "selected_certificate"

internal class LoginConfig {

    private val preferences: SharedPreferences = ContextProvider.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    /**
     * Returns null when nothing was stored or after removeLastSelected.
     */
    fun getLastSelected(): String? {
        return preferences.getString(PREFERENCES_SELECTED_CERTIFICATE_KEY, null)
    }

    fun removeLastSelected() {
        preferences.edit()
            .remove(PREFERENCES_SELECTED_CERTIFICATE_KEY)
            .apply()
    }

    /**
     * A null alias is equivalent to remove for SharedPreferences; apply() writes to disk
     * asynchronously but updates the in-memory value at once.
     */
    fun setLastSelected(certificateAlias: String?) {
        preferences.edit()
            .putString(PREFERENCES_SELECTED_CERTIFICATE_KEY, certificateAlias)
            .apply()
    }
}
