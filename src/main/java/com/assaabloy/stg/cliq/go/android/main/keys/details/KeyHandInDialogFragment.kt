/*
 * Asks the user to confirm handing in a key and whether to keep or reset its settings. Two radio
 * buttons send their clicks to onClick, which stores the choice in reset and shows or hides an
 * information text. The positive button calls confirm, which picks one of two listener callbacks
 * from that flag and dismisses. Because reset starts false, confirming without touching either
 * radio button is treated as keep.
 */
package com.assaabloy.stg.cliq.go.android.main.keys.details

import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.RadioButton
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

import com.assaabloy.stg.cliq.go.android.R
import com.assaabloy.stg.cliq.go.android.domain.log.Logger
import com.assaabloy.stg.cliq.go.android.main.analytics.BehaviourTracker

class KeyHandInDialogFragment : DialogFragment(), View.OnClickListener {

    companion object {
        const val TAG = "KeyHandInDialogFragment"
    }

    private val logger = Logger(this, "KeyHandInDialogFragment")
    lateinit var rootView: View
    /**
     * False means keep settings; only onClick changes it.
     */
    private var reset: Boolean = false
    private var listener: HandInDialogListener? = null

    private fun cancel() {
        listener?.onCancel()
        dismiss()
    }

    /**
     * Exactly one save callback fires, chosen by reset, and then the dialog is dismissed.
     */
    private fun confirm() {
        if (reset) {
            listener?.onSaveResetSettings()
        } else {
            listener?.onSaveKeepSettings()
        }
        dismiss()
    }

    /**
     * This fragment is the click listener for both radio buttons. Any other view id is only
     * logged.
     */
    override fun onClick(view: View) {
        when (view.id) {
            R.id.radioButton_dialogKeyHandin_notReset -> {
                reset = false
                // INVISIBLE rather than GONE keeps the text's space in the layout, so toggling
                // does not change the dialog's height.
                rootView.findViewById<TextView>(R.id.textView_dialogKeyHandin_resetInformation).visibility = View.INVISIBLE
            }
            R.id.radioButton_dialogKeyHandin_reset -> {
                reset = true
                rootView.findViewById<TextView>(R.id.textView_dialogKeyHandin_resetInformation).visibility = View.VISIBLE
            }
            else -> logger.warning("Clicked on unhandled view: ${view.id}")
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        logger.debug(String.format("onCreateDialog(savedInstanceState=[%s])", savedInstanceState))

        val context = requireContext()

        rootView = View.inflate(context, R.layout.dialog_key_handin, null)
        // Both radio buttons route to onClick, which keeps reset in step with the visible
        // selection.
        rootView.findViewById<RadioButton>(R.id.radioButton_dialogKeyHandin_reset).setOnClickListener(this)
        rootView.findViewById<RadioButton>(R.id.radioButton_dialogKeyHandin_notReset).setOnClickListener(this)

        return AlertDialog
                .Builder(context, R.style.AppCompatAlertDialogStyle)
                .setView(rootView)
                .setTitle(getString(R.string.action_key_hand_in))
                .setPositiveButton(R.string.action_confirm) { _, _ -> confirm() }
                .setNegativeButton(R.string.action_cancel) { _, _ -> cancel() }
                .create()
    }

    override fun onResume() {
        super.onResume()
        logger.debug("onResume()")
        BehaviourTracker.trackScreen("Key Hand In :: Dialog")
    }

    /**
     * Accepts null; with no listener, confirm and cancel only dismiss.
     */
    fun setListener(listener: HandInDialogListener?) {
        this.listener = listener
    }

    interface HandInDialogListener {
        fun onCancel()
        fun onSaveKeepSettings()
        fun onSaveResetSettings()
    }
}
