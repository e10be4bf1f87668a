/*
 * Shows an informational dialog about access logs. It is an alert with a generic description
 * title, a body inflated from the access log info layout, and a close button that dismisses the
 * fragment. The dialog is built in onCreateDialog, so the fragment must already be attached by
 * then, or requireContext throws.
 */
package com.assaabloy.stg.cliq.go.android.main.cylinders.accesslogs

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.view.View

import androidx.fragment.app.DialogFragment

import com.assaabloy.stg.cliq.go.android.R
import com.assaabloy.stg.cliq.go.android.domain.log.Logger

class AccessLogInformationDialogFragment : DialogFragment() {

    private val logger = Logger(this, TAG)

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        logger.debug(String.format("onCreateDialog(savedInstanceState=[%s])", savedInstanceState))

        val context = requireContext()

        return AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle)
                .setTitle(getString(R.string.generic_description))
                .setView(View.inflate(context, R.layout.dialog_access_log_info, null))
                .setPositiveButton(R.string.action_close) { _, _ ->
                    dismiss()
                }.create()
    }

    companion object {
        const val TAG = "AccessLogInformationDia"
    }
}
