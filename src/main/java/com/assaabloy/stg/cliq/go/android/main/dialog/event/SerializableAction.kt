package com.assaabloy.stg.cliq.go.android.main.dialog.event

import java.io.Serializable

/** Represents some arbitrary action performed via an event.  */
interface SerializableAction : Serializable {

    /**
     * Performs the action associated with this [SerializableAction].
     */
    fun performAction()
}
