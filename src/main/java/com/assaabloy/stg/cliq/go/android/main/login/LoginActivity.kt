/*
 * Hosts the login screen: on each creation it logs the saved state, detaches the application's
 * session-expired listener, then places LoginFragment under the tag "LoginFragment" and hides the
 * toolbar.
 */
package com.assaabloy.stg.cliq.go.android.main.login

import android.os.Bundle
import com.assaabloy.stg.cliq.go.android.CliqGoApplication
import com.assaabloy.stg.cliq.go.android.domain.log.Logger
import com.assaabloy.stg.cliq.go.android.main.BaseActivity
import java.util.Locale

class LoginActivity : BaseActivity() {

    private val logger = Logger(this, TAG)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Locale.ROOT keeps the log text independent of the device locale; a null bundle prints as
        // "null".
        logger.debug(String.format(Locale.ROOT, "onCreate(savedInstanceState=[%s])", savedInstanceState))

        (application as CliqGoApplication).unsetSessionExpiredListener()

        setFragment(LoginFragment(), "LoginFragment")
        hideToolbar()
    }

    companion object {

        const val EXTRA_SHOW_EXPIRATION_DIALOG = "LoginActivity.EXTRA_SHOW_EXPIRATION_DIALOG"
        const val TAG = "LoginActivity"
    }
}
