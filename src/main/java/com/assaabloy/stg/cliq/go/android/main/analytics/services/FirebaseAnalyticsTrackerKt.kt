/*
 * Bundle keys and event type names that the Firebase tracker logs with; internal to this module.
 */
@file:JvmName("FirebaseAnalyticsTrackerKt")

package com.assaabloy.stg.cliq.go.android.main.analytics.services

internal const val EVENT_PARAM_NAME = "Name"
internal const val EVENT_PARAM_VALUE = "Value"

internal const val EVENT_TYPE_ACTION = "Action"
internal const val EVENT_TYPE_SCREEN = "Screen"
