/*
 * Runs the key-naming step of the hand-out wizard. It pre-fills the name field from the shared
 * view model and keeps the soft keyboard in step with the field's focus and the fragment's pause
 * and resume. Each edit updates a length counter and error, then asks the wizard handler to
 * re-check the Next button, which reads the field's length. The typed text reaches the view model
 * only when the wizard calls onSaveWizardState.
 */
package com.assaabloy.stg.cliq.go.android.main.keys.handout

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.activityViewModels
import com.assaabloy.stg.cliq.go.android.R
import com.assaabloy.stg.cliq.go.android.main.analytics.BehaviourTracker
import com.assaabloy.stg.cliq.go.android.main.util.disableSearch
import com.assaabloy.stg.cliq.go.android.main.util.getQuantityString
import com.assaabloy.stg.cliq.go.android.main.util.hideSoftKeyboard
import com.assaabloy.stg.cliq.go.android.main.util.showSoftKeyboard
import com.assaabloy.stg.cliq.go.android.main.wizard.WizardStateHandler
import com.assaabloy.stg.cliq.go.android.main.wizard.WizardStepFragment
import org.apache.commons.lang3.StringUtils
import java.util.Locale

class KeyHandOutNameSelectionFragment :
    WizardStepFragment(TAG, R.layout.fragment_handout_name_selection) {

    /**
     * Scoped to the activity, so the other hand-out steps read and write this same instance.
     */
    private val viewModel: KeyHandOutViewModel by activityViewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        logger.debug("onCreateOptionsMenu(menu=[%s], inflater=[%s])".format(menu, inflater))
        super.onCreateOptionsMenu(menu, inflater)
        // Clears every item already in the menu, so this step shows none.
        menu.clear()
    }

    override fun onPause() {
        logger.debug("onPause()")

        val keyNameEditText =
            requireView().findViewById<EditText>(R.id.editText_fragmentHandoutName_dialogKeyEditName)

        // Hides the keyboard before super.onPause, while the view is still attached.
        keyNameEditText.hideSoftKeyboard()

        super.onPause()
    }

    override fun onResume() {
        super.onResume()

        logger.debug("onResume()")

        BehaviourTracker.trackScreen("Key Hand Out :: Name Setup")

        val keyNameEditText =
            requireView().findViewById<EditText>(R.id.editText_fragmentHandoutName_dialogKeyEditName)

        keyNameEditText.showSoftKeyboard()

        disableSearch()
        // Re-checks Next on each resume, since the field may hold restored or pre-filled text;
        // throws if no handler is attached.
        wizardStepsHandler!!.refreshNextButton()
    }

    override fun onSaveWizardState(wizardStateHandler: WizardStateHandler) {
        val nameEditText =
            requireView().findViewById<EditText>(R.id.editText_fragmentHandoutName_dialogKeyEditName)

        // Copies the raw text, even when empty, into the view model.
        viewModel.keyToHandOutName = nameEditText.text.toString()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // requireView is valid here because onViewCreated runs after the view is set.
        setUpNameEditText()

        super.onViewCreated(view, savedInstanceState)
    }

    private fun setUpNameEditText() {
        val nameEditText =
            requireView().findViewById<EditText>(R.id.editText_fragmentHandoutName_dialogKeyEditName)

        // A name already stored in the view model wins over the key's own name. If neither exists,
        // the field stays empty.
        when {
            viewModel.hasName -> nameEditText.setText(viewModel.keyToHandOutName)
            !StringUtils.isEmpty(viewModel.keyToHandOut.name) ->
                nameEditText.setText(viewModel.keyToHandOut.name)
        }

        nameEditText.isFocusable = true
        nameEditText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                updateCounterForEditable(s)

                // Runs after every edit, so Next tracks isStepReadyForNext live.
                wizardStepsHandler!!.refreshNextButton()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                return
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                return
            }
        })
        nameEditText.setOnClickListener { nameEditText.showSoftKeyboard() }
        nameEditText.setOnFocusChangeListener { view, focused ->
            if (focused) {
                nameEditText.showSoftKeyboard()
            } else {
                nameEditText.hideSoftKeyboard()
            }
        }
        // The low eight bits of actionId carry the editor action. Any non-zero action hides the
        // keyboard and consumes the event, while zero falls through to default handling.
        nameEditText.setOnEditorActionListener { _, actionId, _ ->
            if (actionId and 0xFF > 0) {
                nameEditText.hideSoftKeyboard()

                return@setOnEditorActionListener true
            }

            return@setOnEditorActionListener false
        }
        // Focus triggers the focus listener above, which opens the keyboard.
        nameEditText.requestFocus()
    }

    private fun updateCounterForEditable(editable: Editable) {
        val nameEditText =
            requireView().findViewById<EditText>(R.id.editText_fragmentHandoutName_dialogKeyEditName)

        // Shows the current length against the maximum; 7 characters give "7 / 100". Locale.ROOT
        // keeps the digits ASCII.
        requireView().findViewById<TextView>(R.id.textView_fragmentHandoutName_dialogKeyEditNameCounter).text =
            String.format(Locale.ROOT, "%d / %d", editable.length, NAME_MAX_LENGTH)

        // Only an empty field shows the error, using the plural for NAME_MIN_LENGTH (1) with "1"
        // as its argument. Over-long text gets no error here; it only keeps Next disabled.
        nameEditText.error = if (editable.isEmpty()) {
            getQuantityString(
                R.plurals.generic_min_name_length,
                NAME_MIN_LENGTH,
                NAME_MIN_LENGTH.toString()
            )
        } else {
            null
        }
    }

    override val stepTitleResourceId = R.string.generic_key_name

    /**
     * Next is enabled only for lengths 1 to NAME_MAX_LENGTH, matching the counter.
     */
    override fun isStepReadyForNext() =
        requireView().findViewById<EditText>(R.id.editText_fragmentHandoutName_dialogKeyEditName).length() > 0
        && requireView().findViewById<EditText>(R.id.editText_fragmentHandoutName_dialogKeyEditName).length() <= NAME_MAX_LENGTH

    companion object {
        const val TAG = "KeyHandOutNameSelection"
        private const val NAME_MAX_LENGTH = 100
        private const val NAME_MIN_LENGTH = 1
    }
}
