/*
 * Lets the user pick the key's validity in the hand-out wizard by hosting a ValidityPickerFragment
 * as a child fragment. On the first view creation the picker is added once. It is seeded with the
 * validity already held in the shared view model or, if there is none, with the key's UUID. Each
 * picker change refreshes the wizard's next button, which asks isStepReadyForNext. When the wizard
 * saves state, a valid pick is copied into the view model, where the summary step reads it.
 */
package com.assaabloy.stg.cliq.go.android.main.keys.handout

import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import androidx.fragment.app.activityViewModels
import com.assaabloy.stg.cliq.go.android.R
import com.assaabloy.stg.cliq.go.android.main.keys.validity.ValidityPickerFragment
import com.assaabloy.stg.cliq.go.android.main.wizard.WizardStateHandler
import com.assaabloy.stg.cliq.go.android.main.wizard.WizardStepFragment

class KeyHandOutValiditySelectionFragment
    : WizardStepFragment(
    TAG,
    R.layout.fragment_handout_key_validity
), ValidityPickerFragment.OnChangeListener {

    override val stepTitleResourceId: Int
        get() = R.string.hand_out_validity_header

    private val viewModel: KeyHandOutViewModel by activityViewModels()

    override fun isStepReadyForNext(): Boolean =
            validityPickerFragment.isValidityOk()

    // The lazy lookup reuses a picker that childFragmentManager restored after recreation, or else
    // builds a new one. The result is cached for the life of this fragment instance.
    private val validityPickerFragment: ValidityPickerFragment by lazy {
        childFragmentManager.findFragmentById(R.id.frameLayout_fragmentHandoutKeyValidity_content)
                as? ValidityPickerFragment ?: ValidityPickerFragment()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        logger.debug(String.format(
                "onCreate(savedInstanceState=[%s])",
                savedInstanceState))

        // Without this call, onCreateOptionsMenu is not invoked and the menu could not be cleared.
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        logger.debug(String.format(
                "onCreateOptionsMenu(menu=[%s], inflater=[%s])",
                menu,
                inflater))

        // disable search
        menu.clear()
    }

    // An invalid pick is not written, so the view model keeps whatever validity it held before.
    override fun onSaveWizardState(wizardStateHandler: WizardStateHandler) {
        if (validityPickerFragment.isValidityOk()) {
            viewModel.validity = validityPickerFragment.validity!!
        }
    }

    override fun onValidityChanged() {
        logger.debug("onValidityChanged()")

        // This re-evaluates isStepReadyForNext, so the next button follows each edit in the
        // picker.
        wizardStepsHandler!!.refreshNextButton()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        logger.debug(String.format(
                "onViewCreated(view=[%s], savedInstanceState=[%s])",
                view,
                savedInstanceState))

        // A restored picker is already added. Skipping this block avoids resetting its arguments
        // and adding it a second time.
        if (!validityPickerFragment.isAdded) {
            if (viewModel.hasValidity) {
                validityPickerFragment.setArgumentValidity(viewModel.validity)
            } else {
                val uuid = viewModel.keyToHandOut.uuid
                validityPickerFragment.setArgumentKeyUuid(uuid)
            }

            childFragmentManager.beginTransaction()
                .add(R.id.frameLayout_fragmentHandoutKeyValidity_content, validityPickerFragment)
                .commit()
        }

        // The listener is set outside the isAdded check, so a restored picker also reports to this
        // new fragment instance.
        validityPickerFragment.setOnChangeListener(this)
    }

    companion object {
        /**
         * The tag is cut to 23 characters to fit the android.util.Log tag limit.
         */
        const val TAG = "KeyHandOutValiditySelec"
    }
}
