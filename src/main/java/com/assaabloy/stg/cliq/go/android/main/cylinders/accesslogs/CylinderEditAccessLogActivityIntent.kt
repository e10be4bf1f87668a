/*
 * Builds an intent for CylinderEditAccessLogActivity from the application context with the
 * cylinder uuid already put under its extra key.
 */
package com.assaabloy.stg.cliq.go.android.main.cylinders.accesslogs

import android.content.Intent
import com.assaabloy.stg.cliq.android.common.util.ContextProvider

class CylinderEditAccessLogActivityIntent(cylinderUuid: String) :
    Intent(ContextProvider.getApplicationContext(), CylinderEditAccessLogActivity::class.java) {

    init {
        putExtra(CylinderEditAccessLogActivity.ARG_CYLINDER_UUID, cylinderUuid)
    }
}
