/*
 * Builds the explicit intent that opens CylinderEditKeyAccessActivity for one cylinder, carrying
 * its UUID under ARG_CYLINDER_UUID; the context defaults to the app context.
 */
package com.assaabloy.stg.cliq.go.android.main.cylinders.access

import android.content.Context
import android.content.Intent
import app.platform.AppContext

class CylinderEditKeyAccessActivityIntent(
    context: Context = AppContext.getContext(),
    cylinderUuid: String
) : Intent(context, CylinderEditKeyAccessActivity::class.java) {

    init {
        putExtra(CylinderEditKeyAccessActivity.ARG_CYLINDER_UUID, cylinderUuid)
    }
}
