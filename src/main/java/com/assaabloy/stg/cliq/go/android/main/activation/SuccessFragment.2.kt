package com.assaabloy.stg.cliq.go.android.main.activation

/**
 * Private to this file, so no other file can log under this event name.
 */
private const val BEHAVIOUR_TRACKER_EVENT_NAME = "Activation :: Done"
