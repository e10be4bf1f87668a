/*
 * Screen name sent to BehaviourTracker each time the target-selection step resumes.
 */
package com.assaabloy.stg.cliq.go.android.main.keys.copy

internal const val BEHAVIOUR_TRACKER_EVENT_NAME: String = "Key Copy :: Target Selection"
