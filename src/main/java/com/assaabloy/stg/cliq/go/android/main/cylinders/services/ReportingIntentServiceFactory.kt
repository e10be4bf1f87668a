/*
 * Builds the explicit intent that makes ReportingIntentService retrieve the access log of the
 * cylinder with the given UUID.
 */
package com.assaabloy.stg.cliq.go.android.main.cylinders.services

import android.content.Intent

import app.platform.AppContext

object ReportingIntentServiceFactory {

    /**
     * The UUID goes under ReportingIntentService's own extra key, the one refreshList reads.
     */
    fun createRefreshListIntent(cylUuid: String): Intent {
        return Intent(AppContext.getContext(), ReportingIntentService::class.java).apply {
            action = ReportingIntentService.ACTION_REFRESH_LIST
            putExtra(ReportingIntentService.EXTRA_CYLINDER_UUID, cylUuid)
        }
    }
}
