/*
 * Intent for AccessLogRequestActivity carrying the cylinder uuid, using the application context
 * unless the caller passes one.
 */
package com.assaabloy.stg.cliq.go.android.main.cylinders.accesslogs

import android.content.Context
import android.content.Intent
import com.assaabloy.stg.cliq.go.android.main.cylinders.accesslogs.request.AccessLogRequestActivity
import com.assaabloy.stg.cliq.android.common.util.ContextProvider

class RequestAccessLogIntent(context: Context = ContextProvider.getApplicationContext(), cylinderUuid: String) :
    Intent(context, AccessLogRequestActivity::class.java) {

    init {
        // The extra key is a string literal here rather than a shared constant.
        putExtra("AccessLogRequestActivit.ARG_CYLINDER_UUID", cylinderUuid)
    }
}
