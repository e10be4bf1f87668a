package com.assaabloy.stg.cliq.go.android.main.analytics

import com.assaabloy.stg.cliq.go.android.main.analytics.services.FirebaseAnalyticsTracker

/**
 * Routes every call to the shared tracker, which is created on first use.
 */
object BehaviourTracker {
    @JvmStatic
    @JvmOverloads
    fun trackAction(name: String, value: String? = null) {
        with(FirebaseAnalyticsTracker.getInstance()!!) {
            trackAction(name, value)
        }
    }

    @JvmStatic
    fun trackScreen(screenName: String?) {
        with(FirebaseAnalyticsTracker.getInstance()!!) {
            // A null screenName throws here before any event is logged.
            trackScreen(screenName!!)
        }
    }
}
