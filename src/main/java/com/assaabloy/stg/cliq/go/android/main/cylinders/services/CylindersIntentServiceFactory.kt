/*
 * Builds explicit intents that start CylindersIntentService, each setting the action and the
 * extras its handler reads.
 */
package com.assaabloy.stg.cliq.go.android.main.cylinders.services

import android.content.Intent

import app.platform.AppContext

object CylindersIntentServiceFactory {

    /**
     * A true value makes the service call refreshAllIfNeeded; false makes it call refreshAll.
     */
    fun createActionRefreshIntent(refreshOnlyIfNeeded: Boolean): Intent {
        return Intent(AppContext.getContext(), CylindersIntentService::class.java).apply {
            action = CylindersIntentService.ACTION_REFRESH_LIST
            putExtra(CylindersIntentService.EXTRA_REFRESH_ONLY_IF_NEEDED, refreshOnlyIfNeeded)
        }
    }

    /**
     * Carries only the cylinder UUID, which the cancel handler uses to load the cylinder.
     */
    fun createCancelRequestIntent(cylUuid: String): Intent {
        return Intent(AppContext.getContext(), CylindersIntentService::class.java).apply {
            action = CylindersIntentService.ACTION_CANCEL_REQUEST_ACCESS_LOG
            this.putExtra(CylindersIntentService.EXTRA_CYLINDER_UUID, cylUuid)
        }
    }
}
