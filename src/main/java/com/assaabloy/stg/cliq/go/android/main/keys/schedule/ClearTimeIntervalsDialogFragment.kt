/*
 * Shows a yes/no warning dialog asking whether to clear the key schedule. A yes press is passed to
 * the listener given through setListener, and a no press dismisses the dialog. The listener is
 * kept only in a field that is not saved to any bundle here, so a host must set it again on a
 * dialog the fragment manager restores after recreation.
 */
package com.assaabloy.stg.cliq.go.android.main.keys.schedule

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.assaabloy.stg.cliq.go.android.R

class ClearTimeIntervalsDialogFragment : DialogFragment() {

    companion object {
        const val TAG = "ClearTimeIntervalsDialo"
    }

    interface ClearTimeIntervalsDialogListener {
        fun onClearTimeIntervalsDialogPositiveClick()
    }

    private var listener: ClearTimeIntervalsDialogListener? = null

    private fun negativePressed() {
        dismiss()
    }

    private fun positivePressed() {
        // With no listener set, a yes press only closes the dialog, which an AlertDialog button
        // does by itself after its click handler runs.
        listener?.onClearTimeIntervalsDialogPositiveClick()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder: AlertDialog.Builder = AlertDialog.Builder(requireContext(), R.style.AppCompatAlertDialogStyle)
        builder.setTitle(getString(R.string.generic_warning))
        builder.setIconAttribute(android.R.attr.alertDialogIcon)
        builder.setMessage(R.string.key_schedule_clear_question)

        builder.setPositiveButton(R.string.action_yes) { _, _ -> positivePressed() }
        builder.setNegativeButton(R.string.action_no) { _, _ -> negativePressed() }
        return builder.create()
    }

    fun setListener(listener: ClearTimeIntervalsDialogListener?) {
        this.listener = listener
    }
}
