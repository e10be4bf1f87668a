/*
 * Static entry points that send analytics calls to two back ends. Actions and screen names go
 * straight to the shared Firebase tracker. App views and events are packed as parcelable extras in
 * an Intent and handed to a started service. No state is kept here, so each call looks up its
 * target anew.
 */
package com.assaabloy.stg.cliq.go.android.main.analytics

import android.app.Activity
import android.content.Intent
import com.assaabloy.stg.cliq.go.android.main.analytics.messages.AppView
import com.assaabloy.stg.cliq.go.android.main.analytics.messages.Event
import com.assaabloy.stg.cliq.go.android.main.analytics.services.FirebaseAnalyticsTracker
import com.assaabloy.stg.cliq.go.android.main.analytics.services.GoogleAnalyticsService

object BehaviourTracker {
    @JvmStatic
    @JvmOverloads
    fun trackAction(name: String, value: String? = null) {
        with(FirebaseAnalyticsTracker.getInstance()!!) {
            trackAction(name, value)
        }
    }

    /**
     * Older screens send their views and events to GoogleAnalyticsService instead.
     */
    @JvmStatic
    fun trackAppView(activity: Activity, screenName: String) {
        // startService only queues the intent, so the view is recorded later by the service, with
        // the activity serving as the context.
        activity.startService(Intent(activity, GoogleAnalyticsService::class.java)
            .setAction(GoogleAnalyticsService.ACTION_TRACK_APP_VIEW)
            .putExtra(GoogleAnalyticsService.EXTRA_TRACK_APP_VIEW_PARCELABLE, AppView(screenName)))
    }

    @JvmStatic
    fun trackEvent(activity: Activity, event: Event) {
        activity.startService(Intent(activity, GoogleAnalyticsService::class.java)
            .setAction(GoogleAnalyticsService.ACTION_TRACK_EVENT)
            .putExtra(GoogleAnalyticsService.EXTRA_TRACK_EVENT_PARCELABLE, event))
    }

    @JvmStatic
    fun trackScreen(screenName: String?) {
        with(FirebaseAnalyticsTracker.getInstance()!!) {
            // A null screenName throws here, before anything is logged.
            trackScreen(screenName!!)
        }
    }
}
