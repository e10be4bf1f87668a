/*
 * Stateless singleton event that LoginService posts when checkVersionCompatibility returns false.
 */
package com.assaabloy.stg.cliq.go.android.main.login.messages

import java.io.Serializable

object VersionCheckFailed : Serializable {

    private const val serialVersionUID = 5512020240374334546L
}
