/*
 * Shows a dialog for editing a cylinder name, with a live character counter, and sends the entered
 * text to a listener when Save is pressed. The starting name is looked up lazily in
 * CylinderRepository by the UUID argument. The installation flag changes the title and lets Save
 * be enabled even when the name is unchanged. The listener is a plain field that the host sets
 * through setListener, so the result is dropped if none has been set.
 */
package com.assaabloy.stg.cliq.go.android.main.cylinders.details

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.assaabloy.stg.cliq.go.android.R
import com.assaabloy.stg.cliq.go.android.dataprovider.CylinderRepository
import com.assaabloy.stg.cliq.go.android.main.analytics.BehaviourTracker
import com.assaabloy.stg.cliq.go.android.main.util.getColor
import com.assaabloy.stg.cliq.go.android.main.util.getInteger
import java.util.Locale

class CylinderEditNameDialogFragment : DialogFragment() {

    companion object {
        const val ARG_CYLINDER_UUID = "CylinderEditNameDialogFragment.ARG_CYLINDER_UUID"
        const val ARG_IS_INSTALLATION = "CylinderEditNameDialogFragment.ARG_IS_INSTALLATION"
    }

    /**
     * This is first read in onViewCreated, and the !! throws if the repository returns null for
     * the UUID.
     */
    private val initialName by lazy<String> {
        cylinderRepository.get(requireArguments().getString(ARG_CYLINDER_UUID))!!.name
    }

    /**
     * This is false when the argument is absent.
     */
    private val isInstallation by lazy<Boolean> {
        requireArguments().getBoolean(ARG_IS_INSTALLATION, false)
    }

    private val maxLength by lazy {
        getInteger(R.integer.cylinder_name_max_length)
    }

    /**
     * Because this is a var, it can be reassigned up until the lazy initialName is first read.
     */
    private var cylinderRepository: CylinderRepository = CylinderRepository
    private var listener: EditCylinderNameDialogListener? = null

    private fun cancel() {
        dismiss()

    }

    private fun save() {
        // The text is read when Save is clicked and passed on as is, without trimming or a length
        // check.
        val editText = requireView().findViewById<EditText>(R.id.editText_dialogEditNameCylinder)
        listener?.onEditCylinderNameDialogPositiveClick(editText.text.toString())
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return View.inflate(context, R.layout.dialog_cylinder_edit_name, null)
    }

    override fun onResume() {
        super.onResume()
        BehaviourTracker.trackScreen("Cylinder Details :: Name Edit")
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The name is appended before the TextWatcher is attached, so it updates neither the
        // counter nor the Save state, and both stay as the layout defines them until the first
        // edit.
        requireView().findViewById<EditText>(R.id.editText_dialogEditNameCylinder)
                .append(initialName)
        requireView().findViewById<EditText>(R.id.editText_dialogEditNameCylinder).setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                // The soft keyboard is forced visible each time the field gains focus.
                dialog?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
            }
        }

        requireView().findViewById<TextView>(R.id.editText_dialogEditNameCylinder).addTextChangedListener(object : TextWatcher {
            // The !! assumes a non-null Editable; for example, four characters with a max of 30
            // show "4 / 30".
            override fun afterTextChanged(string: Editable?) {

                // Update character counter
                requireView()
                        .findViewById<TextView>(R.id.textView_dialogEditName_counter)
                        .text = String.format(Locale.ROOT, "%d / %d", string!!.length, maxLength)

                // Clear any error messages
                requireView()
                        .findViewById<EditText>(R.id.editText_dialogEditNameCylinder)
                        .error = null

                // Save button
                requireView().findViewById<TextView>(R.id.textView_dialogEditName_save)
                        .apply {
                            // Save needs non-empty text and, unless installing, a name different
                            // from the initial one; with initial "Door", the text "Door" enables
                            // Save only when installing, and "" never does.
                            isEnabled = (isInstallation || initialName != string.toString()) && string.isNotEmpty()
                            setTextColor(getColor(if (isEnabled) R.color.colorAccent else R.color.assa_abloy_disabled))
                        }

            }

            override fun beforeTextChanged(charSequence: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(charSequence: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        // The listener receives the name before the dialog is dismissed.
        requireView().findViewById<TextView>(R.id.textView_dialogEditName_save).setOnClickListener {
            save()
            dismiss()

        }

        requireView().findViewById<TextView>(R.id.textView_dialogEditName_cancel).setOnClickListener {
            // Cancel closes the dialog without notifying the listener.
            cancel()
            dismiss()
        }

        requireView().findViewById<TextView>(R.id.textView_dialogEditNameCylinder_title).apply {
            // The installation flag picks the install action text as the title; otherwise the
            // generic cylinder name label is used.
            text = getString(if (isInstallation) R.string.action_cylinder_install else R.string.generic_cylinder_name)
        }
    }

    /**
     * The listener is held only by this instance, so a recreated dialog has none until it is set
     * again.
     */
    fun setListener(listener: EditCylinderNameDialogListener) {
        this.listener = listener
    }

    interface EditCylinderNameDialogListener {
        fun onEditCylinderNameDialogPositiveClick(name: String)
    }

}
