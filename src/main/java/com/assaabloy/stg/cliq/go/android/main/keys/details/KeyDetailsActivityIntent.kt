/*
 * Builds the intent that opens KeyDetailsActivity with the key uuid stored under ARG_UUID. The
 * context defaults to the application context.
 */
package com.assaabloy.stg.cliq.go.android.main.keys.details

import android.content.Context
import android.content.Intent

import com.assaabloy.stg.cliq.android.common.util.ContextProvider

class KeyDetailsActivityIntent(context: Context = ContextProvider.getApplicationContext(),
                               keyUuid: String)
    : Intent(context, KeyDetailsActivity::class.java) {
    init {
        putExtra(KeyDetailsActivity.ARG_UUID, keyUuid)
    }
}
