/*
 * Event holding the systems to choose from and the password; the init check throws
 * IllegalStateException on an empty collection.
 */
package com.assaabloy.stg.cliq.go.android.main.login.messages

import com.assaabloy.stg.cliq.go.android.domain.AuthorizationSystemDto

data class LoginRequestSystemSelection(
    val authorizationSystems: Collection<AuthorizationSystemDto>,
    val password: String
) {

    init {
        check(authorizationSystems.isNotEmpty())
    }
}
