/*
 * Serializable event that carries the ErrorCode of a failed login, which LoginService posts when
 * login fails.
 */
package com.assaabloy.stg.cliq.go.android.main.login.messages

import com.assaabloy.stg.cliq.go.android.dataprovider.ErrorCode
import java.io.Serializable

class LoginFailed(
    val errorCode: ErrorCode
) : Serializable {

    companion object {
        private const val serialVersionUID = -6386836761168610599L
    }
}
