/*
 * Shows a yes/no cancel confirmation dialog. "Yes" notifies the registered listener and then
 * dismisses; "No" only dismisses. The caller sets the listener through setListener, and it is held
 * only in a field.
 */
package com.assaabloy.stg.cliq.go.android.main

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.assaabloy.stg.cliq.go.android.R
import com.assaabloy.stg.cliq.go.android.domain.log.Logger

class CancelDialogFragment : DialogFragment() {

    interface CancelDialogListener {

        fun onCancelDialogPositiveClick()
    }

    companion object {

        const val TAG = "CancelDialogFragment"
    }

    /**
     * Null means no listener: confirming then only closes the dialog. setListener(null) clears it.
     */
    private var listener: CancelDialogListener? = null

    private val logger = Logger(this, TAG)

    private fun cancel() {
        dismiss()
    }

    private fun confirm() {
        // Notifies the listener before dismissing.
        listener?.onCancelDialogPositiveClick()

        dismiss()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        logger.debug("onCreateDialog(savedInstanceState=[%s])".format(savedInstanceState))

        return AlertDialog.Builder(requireContext(), R.style.AppCompatAlertDialogStyle).apply {
            setTitle(getString(R.string.generic_cancel_header))
            setIconAttribute(android.R.attr.alertDialogIcon)
            setMessage(R.string.generic_cancel_body)

            setPositiveButton(R.string.action_yes) { _, _ -> confirm() }
            setNegativeButton(R.string.action_no) { _, _ -> cancel() }
        }.create()
    }

    fun setListener(listener: CancelDialogListener?) {
        this.listener = listener
    }
}
