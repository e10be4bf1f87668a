/*
 * Asks the user to confirm removing a certificate. Confirming sends an empty result to the parent
 * fragment manager under the list fragment's request key and then dismisses. Cancelling only
 * dismisses, so no result is sent. The bundle carries no data, so the listening fragment decides
 * which certificate is removed.
 */
package com.assaabloy.stg.cliq.go.android.main.login.certificate

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.setFragmentResult
import com.assaabloy.stg.cliq.go.android.R
import com.assaabloy.stg.cliq.go.android.domain.log.Logger

class CertificateRemoveDialogFragment : DialogFragment() {
    private val logger = Logger(this, TAG)

    private fun confirm() {
        // The bundle is empty because the listener only checks the request key.
        setFragmentResult(CertificateListFragment.REQUEST_KEY_CERTIFICATE_REMOVAL, Bundle())
        dismiss()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        logger.debug(String.format("onCreateDialog(savedInstanceState=[%s])", savedInstanceState))

        // The dialog is built here rather than held in a field, so a DialogFragment restored after
        // recreation rebuilds the same dialog with working buttons.
        val builder = AlertDialog.Builder(requireContext(), R.style.AppCompatAlertDialogStyle)
        builder.setTitle(getString(R.string.activation_delete_question))
            .setIconAttribute(android.R.attr.alertDialogIcon)
            .setMessage(R.string.activation_delete_warning)
            .setPositiveButton(R.string.action_activation_delete) { _, _ ->
                confirm()
            }
            .setNegativeButton(R.string.action_cancel) { _, _ -> dismiss() }
        val dialog = builder.create()


        return dialog
    }

    companion object {
        const val TAG = "CertificateRemoveDialog"
        const val ARG_CERTIFICATE_ENTRY = "${TAG}.ARG_CERTIFICATE_ENTRY"
    }
}
