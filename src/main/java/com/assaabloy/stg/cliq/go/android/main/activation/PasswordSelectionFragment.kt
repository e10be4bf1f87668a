/*
 * Wizard step where the user types a new password twice. On Next it checks the length and that
 * both entries match, then starts ActivationIntentService to set the password and generate a
 * certificate. The result comes back through the activity-scoped ActivationViewModel: its event
 * bus listener is registered in onResume and unregistered in onPause, and
 * passwordSelectionViewState is observed from onViewCreated. Success dismisses the progress dialog
 * and advances the wizard, while an error shows a failure dialog. The Next button is enabled as
 * soon as both fields are non-empty, and the validation messages appear only when Next is pressed.
 */
package com.assaabloy.stg.cliq.go.android.main.activation

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import com.assaabloy.stg.cliq.go.android.R
import com.assaabloy.stg.cliq.go.android.main.activation.services.ActivationIntentService
import com.assaabloy.stg.cliq.go.android.main.analytics.BehaviourTracker
import com.assaabloy.stg.cliq.go.android.main.util.getProgressDialog
import com.assaabloy.stg.cliq.go.android.main.util.showFailureDialog
import com.assaabloy.stg.cliq.go.android.main.util.showProgressDialog
import com.assaabloy.stg.cliq.go.android.main.wizard.WizardStepFragment
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

private const val BEHAVIOUR_TRACKER_EVENT_NAME = "Activation :: Credential Setup"

/**
 * These are inclusive bounds for validatePassword. For example, passwords of 6 and 20 characters
 * pass, while 5 and 21 fail.
 */
private const val MIN_PASSWORD_LENGTH = 6
private const val MAX_PASSWORD_LENGTH = 20

class PasswordSelectionFragment : WizardStepFragment(TAG, R.layout.fragment_enrollment_select_password) {

    override val stepTitleResourceId: Int = R.string.enrolment_enter_password_header
    /**
     * Scoped to the hosting activity, so this instance and its accountId and mksId are shared with
     * the activity's other fragments and outlive this one.
     */
    val viewModel: ActivationViewModel by activityViewModels()

    /**
     * Shows the progress dialog before starting the service. The dialog is dismissed only in the
     * Success branch of the observer. Afterwards the soft keyboard is hidden for both fields.
     */
    private fun selectPassword(password: String) {
        showProgressDialog()
        val context = requireContext()
        Intent(context, ActivationIntentService::class.java).apply {
            action = "ActivationIntentService.ACTION_SELECT_PASSWORD_AND_GENERATE_CERTIFICATE"
            putExtra("ActivationIntentService.EXTRA_ACCOUNT_ID", viewModel.accountId)
            putExtra("ActivationIntentService.EXTRA_MKS_ID", viewModel.mksId)
            putExtra(".EXTRA_PASSWORD", password)
            context.startService(this)
        }

        val inputMethodManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(requireView().findViewById<TextInputEditText>(R.id.editText_fragmentSelectPassword_verification).windowToken, 0)
        // Hiding for both window tokens covers whichever field had focus.
        inputMethodManager.hideSoftInputFromWindow(requireView().findViewById<TextInputEditText>(R.id.editText_fragmentSelectPassword_newPassword).windowToken, 0)
    }

    private fun setUpLiveDataListeners() {
        // Tied to viewLifecycleOwner, so the observer is removed when the view is destroyed and
        // added again on the next onViewCreated.
        viewModel.passwordSelectionViewState.observe(viewLifecycleOwner, Observer {
            when (it) {
                is ActivationViewModel.PasswordSelectionViewState.Success -> {
                    getProgressDialog()?.dismiss()
                    wizardStepsHandler!!.goToNextStep()
                }
                is ActivationViewModel.PasswordSelectionViewState.Error -> {
                    // The error state carries the message and code for the dialog, and the wizard
                    // stays on this step.
                    showFailureDialog(it.errorMessage, it.errorCode)
                }
            }
        })
    }

    /**
     * Counts characters of the raw text. Besides returning the result, it sets or clears the
     * helper text on the new-password layout.
     */
    private fun validatePassword(password: CharSequence): Boolean {
        if (password.length in MIN_PASSWORD_LENGTH..MAX_PASSWORD_LENGTH) {
            requireView().findViewById<TextInputLayout>(R.id.textInputLayout_fragmentSelectPassword_newPasswordGroup).helperText = ""
            return true
        } else {
            with(requireView().findViewById<TextInputLayout>(R.id.textInputLayout_fragmentSelectPassword_newPasswordGroup)) {
                helperText = getString(R.string.enrolment_enter_password_error_invalid_password)
            }
        }

        return false

    }

    /**
     * An exact, case-sensitive comparison that sets or clears the helper text on the verification
     * layout.
     */
    private fun validatePasswordVerification(password: String, passwordVerification: String): Boolean {
        if (password == passwordVerification) {
            requireView().findViewById<TextInputLayout>(R.id.textInputLayout_fragmentSelectPassword_verificationGroup).helperText = ""
            return true
        } else {
            with(requireView().findViewById<TextInputLayout>(R.id.textInputLayout_fragmentSelectPassword_verificationGroup)) {
                helperText = getString(R.string.generic_error_passwords_dont_match)
            }
        }

        return false
    }


    /**
     * Only checks that both fields are non-empty. The length and match rules run later, in
     * wantsToGoToNextStep.
     */
    override fun isStepReadyForNext() =
        requireView().findViewById<TextInputEditText>(R.id.editText_fragmentSelectPassword_newPassword).length() > 0 &&
                requireView().findViewById<TextInputEditText>(R.id.editText_fragmentSelectPassword_verification).length() > 0

    override fun onPause() {
        viewModel.unregisterEventBusListener()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()

        BehaviourTracker.trackScreen(BEHAVIOUR_TRACKER_EVENT_NAME)
        viewModel.registerEventBusListener()
    }



    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        requireView().findViewById<TextInputEditText>(R.id.editText_fragmentSelectPassword_newPassword).addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun afterTextChanged(s: Editable?) {
                // Refreshing after every edit lets Next follow isStepReadyForNext as the user
                // types.
                wizardStepsHandler!!.refreshNextButton()
            }
        })
        requireView().findViewById<TextInputEditText>(R.id.editText_fragmentSelectPassword_verification).addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun afterTextChanged(s: Editable?) {
                // Same refresh for the verification field, since readiness depends on both.
                wizardStepsHandler!!.refreshNextButton()
            }
        })

        // Empties both fields each time the view is created.
        requireView().findViewById<TextInputEditText>(R.id.editText_fragmentSelectPassword_newPassword).setText("")
        requireView().findViewById<TextInputEditText>(R.id.editText_fragmentSelectPassword_verification).setText("")

        // Registered once per view creation, after the watchers and before the superclass call.
        setUpLiveDataListeners()
        super.onViewCreated(view, savedInstanceState)
    }

    override fun wantsToGoToNextStep() {

        val password = requireView().findViewById<TextInputEditText>(R.id.editText_fragmentSelectPassword_newPassword).text.toString()
        val passwordVerification = requireView().findViewById<TextInputEditText>(R.id.editText_fragmentSelectPassword_verification).text.toString()

        // && short-circuits, so the match check runs only when the length is valid. For example,
        // "abc" and "abd" show only the length message, and the verification helper keeps its
        // previous text.
        if (validatePassword(password) && validatePasswordVerification(password, passwordVerification)) {
            selectPassword(password)
        } else {
            wizardStepsHandler!!.refreshNextButton()
        }
    }

    companion object {
        /**
         * Cut to 23 characters, the log tag length limit on older Android versions.
         */
        const val TAG = "PasswordSelectionFragme"
    }
}
