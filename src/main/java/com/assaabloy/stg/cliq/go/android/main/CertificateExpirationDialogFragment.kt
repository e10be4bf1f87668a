/*
 * Fills in the shared information dialog for an activation that is about to expire. The title is
 * built from the last valid date passed in the arguments, the body comes from its own layout, and
 * the layout's positive button requests a logout.
 */
package com.assaabloy.stg.cliq.go.android.main

import android.view.View
import com.assaabloy.stg.cliq.go.android.R
import com.assaabloy.stg.cliq.go.android.main.login.services.LoginService
import com.assaabloy.stg.cliq.go.android.main.util.ActivationUtil
import java.util.Date

class CertificateExpirationDialogFragment : InformationDialogFragment() {

    companion object {

        /**
         * Argument key; the value is epoch milliseconds stored as a Long.
         */
        const val ARGS_LAST_VALID_DATE_MILLIS = "CertificateExpirationDi.ARGS_LAST_VALID_DATE_MILLIS"

        const val TAG = "CertificateExpirationDi"
    }

    private val lastValidActivationDate: Date
        get() = Date(requireArguments().getLong(ARGS_LAST_VALID_DATE_MILLIS))

    override val rootView: View get() {
        // Inflates a new view, with no parent, on every access.
        return View.inflate(requireContext(), R.layout.fragment_certificate_expiration_suggest_logout, null)
    }

    override val titleText: String get() {
        return ActivationUtil.getExpirationMessage(lastValidActivationDate)
    }

    override fun setUpContent(view: View) {
        view.findViewById<View>(R.id.button_fragmentCertificateExpirationSuggestLogout_positiveButton).setOnClickListener {
            // Only requests the logout; this handler does not dismiss the dialog.
            LoginService.requestLogout(it.context)
        }
    }
}
