/*
 * Builds explicit Intents aimed at LoginService, one per action, each carrying exactly the extras
 * that action's handler reads back. All of them use AppContext.getContext(), so callers need no
 * Context of their own.
 */
package com.assaabloy.stg.cliq.go.android.main.login.services

import android.content.Intent
import app.key.MksId
import app.platform.AppContext
import com.assaabloy.stg.cliq.go.android.domain.AuthorizationSystemDto
import java.util.Date

object LoginServiceIntentFactory {

    /**
     * LoginService.initLogin casts each of these extras back without a null check, so all four are
     * required. MksId and Date are stored as Serializable extras and read with
     * getSerializableExtra.
     */
    fun createActionLoginInitIntent(
        password: String,
        mksId: MksId,
        keyStoreAlias: String,
        lastValidActivationDate: Date
    ): Intent {
        return Intent(AppContext.getContext(), LoginService::class.java)
            .setAction(LoginService.ACTION_LOGIN_INIT)
            .putExtra(LoginService.EXTRA_PASSWORD, password)
            .putExtra(LoginService.EXTRA_MKS_ID, mksId)
            .putExtra(LoginService.EXTRA_KEYSTORE_ALIAS, keyStoreAlias)
            .putExtra(LoginService.EXTRA_LAST_VALID_ACTIVATION_DATE, lastValidActivationDate)
    }

    /**
     * The system is stored as a Serializable extra, matching the getSerializableExtra cast in
     * selectSystem. The password travels along so no second prompt is needed.
     */
    fun createActionLoginSelectSystem(
        password: String,
        authorizationSystem: AuthorizationSystemDto,
        lastValidActivationDate: Date
    ): Intent {
        return Intent(AppContext.getContext(), LoginService::class.java)
            .setAction(LoginService.ACTION_LOGIN_SELECT_SYSTEM)
            .putExtra(LoginService.EXTRA_PASSWORD, password)
            .putExtra(LoginService.EXTRA_AUTHORIZATION_SYSTEM, authorizationSystem)
            .putExtra(LoginService.EXTRA_LAST_VALID_ACTIVATION_DATE, lastValidActivationDate)
    }

    /**
     * Passing true makes the logout handler clear CliqCache before posting LogoutSucceeded.
     */
    fun createActionLogout(resetSdkCache: Boolean = false): Intent {
        return Intent(AppContext.getContext(), LoginService::class.java)
            .setAction(LoginService.ACTION_LOGOUT)
            .putExtra(LoginService.EXTRA_LOGOUT_RESET_CACHE, resetSdkCache)
    }
}
