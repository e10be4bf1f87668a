/*
 * Shows an alert dialog for editing a key's name and reports the outcome to a registered
 * NameChangeListener. onCreateDialog reads the current name and a hand-out flag from the
 * arguments, then inflates the layout. It wires a focus listener that forces the soft keyboard
 * open and a text watcher that updates a length counter and enables or disables Save. Once the
 * dialog is shown, its show listener captures the positive button and only then fills in the name,
 * so the watcher sets Save's initial state. In hand-out mode any non-empty name may be saved;
 * otherwise the name must also differ from the current one.
 */
package com.assaabloy.stg.cliq.go.android.main.keys.details

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

import com.assaabloy.stg.cliq.go.android.R
import com.assaabloy.stg.cliq.go.android.main.analytics.BehaviourTracker
import com.assaabloy.stg.cliq.go.android.main.util.getQuantityString

import java.util.Locale

class KeyEditNameDialogFragment : DialogFragment() {

    companion object {
        const val ARG_KEY_NAME = "ARG_KEY_NAME"
        const val ARG_IS_HANDOUT = "ARG_IS_HANDOUT"
    }

    /**
     * Inflated in onCreateDialog; every view lookup in this class goes through it, so nothing may
     * read it before that call.
     */
    lateinit var rootView: View
    /**
     * Assigned only in the show listener. The text watcher reads it and skips it until the dialog
     * is shown.
     */
    lateinit var saveButton: Button
    /**
     * Held only in this field; if it is never set, cancel still dismisses but save reports
     * nothing.
     */
    private var listener: NameChangeListener? = null

    private fun cancel() {
        listener?.onCancel()
        dismiss()
    }

    /**
     * Only checks for an empty field; the text is passed on without trimming, so a name of only
     * spaces reaches onSaveName.
     */
    fun save() {
        val text = rootView.findViewById<EditText>(R.id.editText_dialogKeyEditName)
        if (text.length() == 0) {
            // Plural resource looked up with quantity 1 and the argument "1".
            text.error = getQuantityString(R.plurals.generic_min_name_length, 1, 1.toString())
        } else {
            text.error = null
            listener?.onSaveName(text.text.toString())
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = requireArguments()
        // A missing name falls back to "", so outside hand-out mode any non-empty text then
        // enables Save.
        val keyName = args.getString(ARG_KEY_NAME, "")
        val isHandout = args.getBoolean(ARG_IS_HANDOUT, false)

        val context = requireContext()
        rootView = View.inflate(context, R.layout.dialog_key_edit_name, null)
        // Used only for the counter text; this code does not cap the input itself.
        val keyNameMaxLength: Int = resources.getInteger(R.integer.key_name_max_length)

        // Show the soft keyboard as soon as the name field gets focus
        rootView.findViewById<EditText>(R.id.editText_dialogKeyEditName).onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
            if (hasFocus) requireDialog().window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
        }

        rootView.findViewById<EditText>(R.id.editText_dialogKeyEditName).addTextChangedListener(object : TextWatcher {

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) = Unit

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) = Unit

            override fun afterTextChanged(editable: Editable) {
                rootView.findViewById<TextView>(R.id.textView_dialogKeyEditName_counter).text =
                        String.format(Locale.ROOT, "%d / %d", editable.length, keyNameMaxLength)
                // Any error left by an empty save is cleared as soon as the text changes.
                rootView.findViewById<EditText>(R.id.editText_dialogKeyEditName).error = null

                val newName = editable.toString()
                // The watcher can fire before the show listener assigns the button, hence the
                // check. With keyName "Front", retyping "Front" disables Save and "Front2" enables
                // it.
                if (this@KeyEditNameDialogFragment::saveButton.isInitialized) saveButton.isEnabled = when {
                    isHandout -> newName.isNotEmpty()

                    else -> keyName != newName && newName.isNotEmpty()
                }
            }
        })

        return AlertDialog
                .Builder(context, R.style.AppCompatAlertDialogStyle)
                .setView(rootView)
                .setTitle(getString(if (isHandout) R.string.action_key_hand_out else R.string.generic_key_name))
                .setPositiveButton(R.string.action_save, { _, _ -> save() })
                .setNegativeButton(R.string.action_cancel, { _, _ -> cancel() })
                .create().apply {
                    // Runs after the buttons exist. Capturing the button before setText matters:
                    // setText triggers the watcher, which then disables Save for an unchanged
                    // name.
                    setOnShowListener { _ ->
                        saveButton = getButton(DialogInterface.BUTTON_POSITIVE)
                        rootView.findViewById<EditText>(R.id.editText_dialogKeyEditName).setText(keyName)
                    }
                }
    }

    override fun onResume() {
        super.onResume()
        // Reported on every resume, not just on first display.
        BehaviourTracker.trackScreen("Key Details :: Name Edit")
    }

    fun setListener(listener: NameChangeListener) {
        this.listener = listener
    }

    /**
     * onCancel fires from the negative button, and onSaveName receives the non-empty field text.
     */
    interface NameChangeListener {
        fun onCancel()
        fun onSaveName(name: String)
    }
}
