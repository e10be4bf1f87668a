package com.assaabloy.stg.cliq.go.android.main.login.certificate

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.c_2
import androidx.fragment.app.d_2
import androidx.fragment.app.setFragmentResult
import com.assaabloy.stg.cliq.go.android.R
import com.assaabloy.stg.cliq.go.android.domain.log.Logger

class CertificateRemoveDialogFragment : d_2() {
    private val logger = Logger(this, TAG)

    /**
     * Only the delete button sends a result. The bundle is empty because the listener checks just
     * the request key. Cancel and other dismissals send nothing, so no certificate is removed.
     */
    private fun confirm() {
        setFragmentResult(CertificateListFragment.REQUEST_KEY_CERTIFICATE_REMOVAL, Bundle())
        dismiss()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        logger.debug(String.format("onCreateDialog(savedInstanceState=[%s])", savedInstanceState))

        val builder = c_2.a(requireContext(), R.style.AppCompatAlertDialogStyle)
        builder.p(getString(R.string.activation_delete_question))
            .g(android.R.attr.alertDialogIcon)
            .h(R.string.activation_delete_warning)
            .l(R.string.action_activation_delete) { _, _ ->
                confirm()
            }
            .i(R.string.action_cancel) { _, _ -> dismiss() }
        val dialog = builder.a()


        return dialog
    }

    companion object {
        const val TAG = "CertificateRemoveDialog"
        const val ARG_CERTIFICATE_ENTRY = "${TAG}.ARG_CERTIFICATE_ENTRY"
    }
}
