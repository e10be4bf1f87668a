/*
 * This wizard step collects the one-time code sent by SMS or email and submits it for activation.
 * Typed text flows into the shared ActivationViewModel, which gates the Next button. On Next, the
 * code goes to ActivationIntentService, and the fragment waits on authenticationViewState to
 * advance or show an error. For SMS, a receiver registered in onViewCreated catches the
 * user-consent intent and launches it through a launcher registered in onCreate. That launcher's
 * callback writes the message into the code field. The launcher must exist before onViewCreated
 * because the receiver is built with it.
 */
package com.assaabloy.stg.cliq.go.android.main.activation

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import androidx.autofill.HintConstants
import com.assaabloy.stg.cliq.go.android.R
import com.assaabloy.stg.cliq.go.android.main.activation.services.ActivationIntentService
import com.assaabloy.stg.cliq.go.android.main.analytics.BehaviourTracker
import com.assaabloy.stg.cliq.go.android.main.util.getProgressDialog
import com.assaabloy.stg.cliq.go.android.main.util.showFailureDialog
import com.assaabloy.stg.cliq.go.android.main.util.showProgressDialog
import com.assaabloy.stg.cliq.go.android.main.util.showSoftKeyboard
import com.assaabloy.stg.cliq.go.android.main.wizard.WizardStepFragment
import com.google.android.gms.auth.api.phone.SmsRetriever

/**
 * This screen name is reported to BehaviourTracker on every resume.
 */
private const val BEHAVIOUR_TRACKER_EVENT_NAME = "Activation :: Authentication"
class AuthenticationFragment : WizardStepFragment(TAG, R.layout.fragment_enrollment_authenticate_otp) {

    companion object {
        const val TAG = "AuthenticationFragment"
    }

    val viewModel: ActivationViewModel by activityViewModels()

    /**
     * It is assigned in onViewCreated and unregistered in onDestroyView, so each view gets exactly
     * one registration and one unregistration.
     */
    private lateinit var smsReceiver: BroadcastReceiver
    val receiver: BroadcastReceiver
        get() = smsReceiver

    private lateinit var smsRetrieverResultLauncher: ActivityResultLauncher<Intent>

    /**
     * Each read builds a new callback object; onCreate reads it once when registering the
     * launcher.
     */
    val smsCodeActivityResultCallback: ActivityResultCallback<ActivityResult>
        get() = SmsCodeActivityResultCallback(this)

    /**
     * It handles the SMS-retrieved broadcast. When the extras hold a consent intent, it launches
     * that intent so the system can ask the user to share the message. Broadcasts without that
     * extra are ignored.
     */
    private class SmsCodeBroadcastReceiver(private val smsRetrieverResultLauncher: ActivityResultLauncher<Intent>) : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent) {
            val extras = intent.extras
            if (extras != null && extras.containsKey(SmsRetriever.EXTRA_CONSENT_INTENT)) {
                // containsKey was checked just above, so this assertion fails only if the key maps
                // to null.
                val messageIntent = extras.getParcelable<Intent>(SmsRetriever.EXTRA_CONSENT_INTENT)!!
                smsRetrieverResultLauncher.launch(messageIntent)
            }
        }
    }

    class SmsCodeActivityResultCallback(private val fragment: AuthenticationFragment) : ActivityResultCallback<ActivityResult> {

        /**
         * It runs after the consent screen closes, and only an OK result with data fills the
         * field. Setting the text fires the watcher from onViewCreated, which copies the whole
         * message body into the view model and refreshes Next.
         */
        override fun onActivityResult(result: ActivityResult) {
            val data = result.data
            if (result.resultCode == Activity.RESULT_OK && data != null) {
                // Extract one-time password from the message
                val sms = data.getStringExtra(SmsRetriever.EXTRA_SMS_MESSAGE)

                // Set content
                fragment.requireView().findViewById<EditText>(R.id.editText_fragmentEnrollmentAuthenticateOtp_authenticationCode).setText(sms)
            }
        }
    }

    /**
     * The title follows the method chosen in an earlier step: PHONE gives the SMS header and EMAIL
     * gives the email header.
     */
    override val stepTitleResourceId get() = when (viewModel.selectedAuthenticationMethod) {
                                        AuthenticationMethod.PHONE -> R.string.enrolment_otp_sms_header
                                        AuthenticationMethod.EMAIL -> R.string.enrolment_otp_email_header
    }

    /**
     * It shows a progress dialog and hands the MKS id, account id and typed code to the service.
     * The result arrives later through authenticationViewState rather than as a return value. The
     * action and extra names are plain strings that the service has to match exactly.
     */
    private fun authenticateWithOtp() {
        showProgressDialog()

        with(requireContext()) {
            val intent = Intent(this, ActivationIntentService::class.java).apply {
                action = "ActivationIntentService.ACTION_AUTHENTICATE_WITH_OTP"
                putExtra("ActivationIntentService.EXTRA_MKS_ID", viewModel.mksId)
                putExtra("ActivationIntentService.EXTRA_ACCOUNT_ID", viewModel.accountId)
                putExtra("ActivationIntentService.EXTRA_OTP", viewModel.authenticationOtp)
            }
            startService(intent)
        }
    }

    private fun setUpLiveDataListeners() {
        // Listen for view model changes
        viewModel.authenticationViewState.observe(viewLifecycleOwner, Observer {
            when (it) {
                is ActivationViewModel.AuthenticationViewState.Success -> {
                    // Dismiss progress dialog
                    getProgressDialog()?.dismiss()
                    // The dialog is dismissed before advancing so it does not stay on top of the
                    // next step.
                    wizardStepsHandler!!.goToNextStep()
                }
                is ActivationViewModel.AuthenticationViewState.Error -> {
                    showFailureDialog(getString(it.errorMessageResId))
                }
                is ActivationViewModel.AuthenticationViewState.FatalError -> {
                    // FatalError also finishes the activity, ending the whole wizard. Plain Error
                    // keeps the user on this step to correct the code and retry.
                    showFailureDialog(getString(it.errorMessageResId), finishActivity = true)
                }
            }
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Register to sms sent event
        smsRetrieverResultLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult(), smsCodeActivityResultCallback)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)

        // Hide options menu
        menu.clear()
    }

    override fun onDestroyView() {
        // Unregister to sms sent
        requireActivity().unregisterReceiver(smsReceiver)

        super.onDestroyView()
    }

    override fun onPause() {
        // Unregister to event bus event
        viewModel.unregisterEventBusListener()

        super.onPause()
    }

    override fun onResume() {
        super.onResume()

        // Setup focus
        requireView().findViewById<EditText>(R.id.editText_fragmentEnrollmentAuthenticateOtp_authenticationCode).requestFocus()
        // Focus and the keyboard are requested on every resume, not just on first display, so the
        // user can type straight away after returning.
        requireView().findViewById<EditText>(R.id.editText_fragmentEnrollmentAuthenticateOtp_authenticationCode).showSoftKeyboard()

        // Register screen
        BehaviourTracker.trackScreen(BEHAVIOUR_TRACKER_EVENT_NAME)

        // Register to event bus event
        viewModel.registerEventBusListener()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Register to Event sms sent
        smsReceiver = SmsCodeBroadcastReceiver(smsRetrieverResultLauncher)
        // Only broadcasts from senders holding SmsRetriever.SEND_PERMISSION are delivered to this
        // receiver.
        requireActivity().registerReceiver(smsReceiver, IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION), SmsRetriever.SEND_PERMISSION, null)

        // Initialize view model
        viewModel.authenticationOtp = ""

        // Setup auto fill hints
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Autofill hints need API 26 (Android O), so older devices skip the SMS-code hint.
            requireView().findViewById<EditText>(R.id.editText_fragmentEnrollmentAuthenticateOtp_authenticationCode).setAutofillHints(HintConstants.AUTOFILL_HINT_SMS_OTP)
        }

        // Setup widgets
        requireView().findViewById<EditText>(R.id.editText_fragmentEnrollmentAuthenticateOtp_authenticationCode).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) {
                // Every edit copies the full field text into the view model. refreshNextButton
                // then asks isStepReadyForNext, which re-checks the format.
                viewModel.authenticationOtp = requireView().findViewById<EditText>(R.id.editText_fragmentEnrollmentAuthenticateOtp_authenticationCode).text.toString()
                wizardStepsHandler!!.refreshNextButton()
            }
        })

        // Setup data
        when (viewModel.selectedAuthenticationMethod) {
            // Only the SMS path changes the texts to SMS wording and starts the consent request
            // whose result reaches smsReceiver.
            AuthenticationMethod.PHONE -> {
                // View -
                requireView().findViewById<TextView>(R.id.textView_fragmentEnrollmentAuthenticateOtp_infoEnterAuthenticationCode).setText(R.string.enrolment_otp_sms_body)
                requireView().findViewById<EditText>(R.id.editText_fragmentEnrollmentAuthenticateOtp_authenticationCode).setHint(R.string.enrolment_otp_sms_header)

                // Ask user for consent to read SMS message; a failure is only logged
                SmsRetriever
                    .getClient(requireContext())
                    .startSmsUserConsent(null)
                    .addOnFailureListener {
                        // A failure is only logged, and the user can still type the code by hand.
                        logger.warning("Failed to ask the user for consent to read the OTP over SMS. Ignoring...")
                    }
            }
            // The email path only swaps the texts and registers no SMS handling.
            AuthenticationMethod.EMAIL -> {
                // View -
                requireView().findViewById<TextView>(R.id.textView_fragmentEnrollmentAuthenticateOtp_infoEnterAuthenticationCode).setText(R.string.enrolment_otp_email_body)
                requireView().findViewById<EditText>(R.id.editText_fragmentEnrollmentAuthenticateOtp_authenticationCode).setHint(R.string.enrolment_otp_email_header)
            }
        }

        // Initialize UI
        wizardStepsHandler!!.refreshNextButton()

        // Setup live data
        setUpLiveDataListeners()

        // Call super
        super.onViewCreated(view, savedInstanceState)
    }

    /**
     * Next is enabled only while the typed code passes the view model's format check.
     */
    override fun isStepReadyForNext() = viewModel.isOtpValidFormat()

    override fun wantsToGoToNextStep() {
        when (viewModel.selectedAuthenticationMethod) {
            // Both methods currently take the same OTP path.
            AuthenticationMethod.PHONE, AuthenticationMethod.EMAIL -> {
                wantsToGoToNextStepWithOtp()
            }
        }
    }

    private fun wantsToGoToNextStepWithOtp() {
        // The format is checked again here. On failure, the field shows the empty-fields error and
        // the service is not called.
        if (viewModel.isOtpValidFormat()) {
            authenticateWithOtp()
        } else {
            with(requireView().findViewById<EditText>(R.id.editText_fragmentEnrollmentAuthenticateOtp_authenticationCode)) {
                this.error = getString(R.string.generic_error_empty_fields)
            }
        }
    }
}
