/*
 * Lazily created singleton that logs user actions and screen names as Firebase events. Each event
 * carries a Bundle with the name and, for actions, an optional value. The Firebase handle is
 * fetched from the app context when the single instance is built. Tests can swap or clear that
 * instance through the nested object, and the open methods let a subclass stand in.
 */
package com.assaabloy.stg.cliq.go.android.main.analytics.services

import android.os.Bundle

import com.google.firebase.analytics.FirebaseAnalytics

import app.platform.AppContext

open class FirebaseAnalyticsTracker private constructor() {

    private val firebaseAnalytics: FirebaseAnalytics = FirebaseAnalytics.getInstance(AppContext.getContext())

    companion object {
        private var instance: FirebaseAnalyticsTracker? = null

        fun getInstance(): FirebaseAnalyticsTracker? {
            if (instance == null) {
                instance = FirebaseAnalyticsTracker()
            }
            return instance
        }
    }

    object CallFromTestsOnly {
        @JvmStatic
        fun setInstance(analyticsInstance: FirebaseAnalyticsTracker?) {
            instance = analyticsInstance
        }

        @JvmStatic
        fun resetInstance() {
            instance = null
        }
    }

    open fun trackAction(name: String, value: String?) {
        val actionParams = Bundle()
        actionParams.putString(EVENT_PARAM_NAME, name)
        // A null value adds no Value key at all, rather than a null entry.
        value?.let {
            actionParams.putString(EVENT_PARAM_VALUE, it)
        }
        firebaseAnalytics.logEvent(EVENT_TYPE_ACTION, actionParams)
    }

    open fun trackScreen(name: String) {
        val screenParams = Bundle()
        screenParams.putString(EVENT_PARAM_NAME, name)
        firebaseAnalytics.logEvent(EVENT_TYPE_SCREEN, screenParams)
    }
}
