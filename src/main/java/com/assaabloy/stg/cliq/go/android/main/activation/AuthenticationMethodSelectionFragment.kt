/*
 * A wizard step where the user picks phone or email authentication, among the methods the shared
 * view model reports as available. Tapping an enabled row stores the choice in the activity-scoped
 * view model, then redraws the checkmarks and the wizard's next button. Pressing next shows a
 * progress dialog and starts ActivationIntentService with the account data and the chosen method.
 * A Success view state closes the dialog, saves the method into wizard state and advances, while
 * an Error state shows a failure dialog. The view model's event bus listener is registered only
 * between onResume and onPause.
 */
package com.assaabloy.stg.cliq.go.android.main.activation

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import com.assaabloy.stg.cliq.go.android.R
import com.assaabloy.stg.cliq.go.android.main.activation.services.ActivationIntentService
import com.assaabloy.stg.cliq.go.android.main.analytics.BehaviourTracker
import com.assaabloy.stg.cliq.go.android.main.util.getColor
import com.assaabloy.stg.cliq.go.android.main.util.getProgressDialog
import com.assaabloy.stg.cliq.go.android.main.util.invisible
import com.assaabloy.stg.cliq.go.android.main.util.showFailureDialog
import com.assaabloy.stg.cliq.go.android.main.util.showProgressDialog
import com.assaabloy.stg.cliq.go.android.main.util.visible
import com.assaabloy.stg.cliq.go.android.main.wizard.WizardStepFragment
import java.util.EnumMap

class AuthenticationMethodSelectionFragment : WizardStepFragment(TAG, R.layout.fragment_enrollment_select_authentication) {
    /**
     * Both maps are keyed by method and refilled on each view creation; the EnumMap iterates PHONE
     * before EMAIL.
     */
    private lateinit var authenticationMethodCheckboxes: MutableMap<AuthenticationMethod, View>
    /**
     * Holds string resource ids, not text, for the info line shown under the selected method.
     */
    private lateinit var authenticationMethodExtraText: MutableMap<AuthenticationMethod, Int>

    /**
     * Activity-scoped, so the selection and the account ids are shared with other wizard steps and
     * survive recreation of this fragment.
     */
    val viewModel: ActivationViewModel by activityViewModels()

    override val stepTitleResourceId: Int
        get() = R.string.enrolment_select_method_header

    /**
     * Clearing removes every item, including any the superclass or host activity just added.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)

        menu.clear()
    }

    override fun isStepReadyForNext(): Boolean =
            viewModel.isAuthenticationMethodSelected()

    /**
     * Advancing is not immediate: it waits for the service result, which arrives as a view state
     * handled in setUpLiveDataListeners.
     */
    override fun wantsToGoToNextStep() {
        if (viewModel.isAuthenticationMethodSelected()) {
            selectAuthenticationMethod()
        }
    }

    /**
     * Reached only from the Success branch of the view state observer; the stored value is read by
     * later steps under this key.
     */
    private fun goToNextStep() {
        wizardStateHandler!!.set("ARGS_AUTHENTICATION_METHOD", viewModel.selectedAuthenticationMethod)
        wizardStepsHandler!!.goToNextStep()
    }

    override fun onResume() {
        super.onResume()

        // Paired with the unregister call in onPause, so listening never outlasts the resumed
        // state.
        viewModel.registerEventBusListener()
        BehaviourTracker.trackScreen(BEHAVIOUR_TRACKER_EVENT_NAME)
    }

    override fun onPause() {
        viewModel.unregisterEventBusListener()

        super.onPause()
    }

    /**
     * The maps must be built before markSelectedCheckboxes reads them, and marking restores any
     * selection already kept in the view model, so the next button is refreshed afterwards.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        setUpCheckboxes()
        markSelectedCheckboxes()

        wizardStepsHandler?.refreshNextButton()

        setUpLiveDataListeners()

        super.onViewCreated(view, savedInstanceState)
    }

    private fun setUpCheckboxes() {
        authenticationMethodCheckboxes = EnumMap(AuthenticationMethod::class.java)
        authenticationMethodExtraText = EnumMap(AuthenticationMethod::class.java)

        // An unavailable row gets a grey background and no click listener, so that method can
        // never be chosen from this screen.
        if (viewModel.availableAuthenticationMethods.contains(AuthenticationMethod.PHONE)) {
            requireView().findViewById<RelativeLayout>(R.id.relativeLayout_fragmentEnrollmentSelectAuthentication_phoneButton)
                    .setOnClickListener {
                        viewModel.selectedAuthenticationMethod = AuthenticationMethod.PHONE

                        markSelectedCheckboxes()
                        wizardStepsHandler?.refreshNextButton()
                    }
            requireView()
                    .findViewById<RelativeLayout>(R.id.relativeLayout_fragmentEnrollmentSelectAuthentication_phoneButton)
                    .isEnabled = true
        } else {
            requireView().findViewById<RelativeLayout>(R.id.relativeLayout_fragmentEnrollmentSelectAuthentication_phoneButton)
                    .setBackgroundColor(getColor(R.color.disabled_sections_greyed_out))
            requireView()
                    .findViewById<RelativeLayout>(R.id.relativeLayout_fragmentEnrollmentSelectAuthentication_phoneButton)
                    .isEnabled = false
        }

        // The checkmark is mapped even when the method is unavailable, so markSelectedCheckboxes
        // can still hide it.
        authenticationMethodCheckboxes[AuthenticationMethod.PHONE] = requireView()
                .findViewById<AppCompatImageView>(R.id.imageView_fragmentEnrollmentSelectAuthentication_phoneCheckbox)
        authenticationMethodExtraText[AuthenticationMethod.PHONE] = R.string.enrolment_select_method_info_phone

        if (viewModel.availableAuthenticationMethods.contains(AuthenticationMethod.EMAIL)) {
            requireView().findViewById<RelativeLayout>(R.id.relativeLayout_fragmentEnrollmentSelectAuthentication_emailButton)
                    .setOnClickListener {
                        viewModel.selectedAuthenticationMethod = AuthenticationMethod.EMAIL

                        markSelectedCheckboxes()
                        wizardStepsHandler?.refreshNextButton()
                    }
            requireView()
                    .findViewById<RelativeLayout>(R.id.relativeLayout_fragmentEnrollmentSelectAuthentication_emailButton)
                    .isEnabled = true
        } else {
            requireView().findViewById<RelativeLayout>(R.id.relativeLayout_fragmentEnrollmentSelectAuthentication_emailButton)
                    .setBackgroundColor(getColor(R.color.disabled_sections_greyed_out))
            requireView()
                    .findViewById<RelativeLayout>(R.id.relativeLayout_fragmentEnrollmentSelectAuthentication_emailButton)
                    .isEnabled = false
        }

        authenticationMethodCheckboxes[AuthenticationMethod.EMAIL] = requireView()
                .findViewById<AppCompatImageView>(R.id.imageView_fragmentEnrollmentSelectAuthentication_emailCheckbox)
        authenticationMethodExtraText[AuthenticationMethod.EMAIL] = R.string.enrolment_select_method_info_email
    }

    /**
     * For example, with EMAIL selected the email checkmark shows, the info text becomes the email
     * string and the phone checkmark hides. With nothing selected, both checkmarks hide and the
     * info text is left as it was. The !! operators rely on setUpCheckboxes having added both
     * keys.
     */
    private fun markSelectedCheckboxes() {
        for (authenticationMethod in authenticationMethodCheckboxes.keys) {
            if (viewModel.isAuthenticationMethodSelected()
                    && authenticationMethod == viewModel.selectedAuthenticationMethod) {
                authenticationMethodCheckboxes[authenticationMethod]!!.visible()

                requireView()
                        .findViewById<TextView>(R.id.textView_fragmentEnrollmentSelectAuthentication_methodInfo)
                        .setText(authenticationMethodExtraText[authenticationMethod]!!)
            } else {
                authenticationMethodCheckboxes[authenticationMethod]!!.invisible()
            }
        }
    }

    private fun setUpLiveDataListeners() {
        // Tied to the view lifecycle, so updates stop once the view is destroyed; view states
        // other than Success and Error are ignored.
        viewModel.authenticationMethodSelectionViewState.observe(viewLifecycleOwner, Observer { viewState ->
            when (viewState) {
                is ActivationViewModel.AuthenticationMethodSelectionViewState.Success -> {
                    // The dialog is closed before navigating, so it does not linger over the next
                    // step.
                    getProgressDialog()?.dismiss()

                    goToNextStep()
                }
                is ActivationViewModel.AuthenticationMethodSelectionViewState.Error -> showFailureDialog(
                        viewState.errorCode)
                else -> {
                }
            }
        })
    }

    private fun selectAuthenticationMethod() {
        // Any selection other than EMAIL is recorded with the label Phone.
        BehaviourTracker.trackAction("Activation :: Authentication Method :: Select",
                if (viewModel.selectedAuthenticationMethod == AuthenticationMethod.EMAIL) "Email" else "Phone")

        // This dialog stays open until a Success view state dismisses it.
        showProgressDialog()

        with(requireContext()) {
            // The ids and the selected method travel as extras; the outcome comes back through the
            // view model's view state, not as a return value.
            startService(Intent(this, ActivationIntentService::class.java).apply {
                action = "ActivationIntentService.ACTION_SELECT_AUTHENTICATION_METHOD"
                putExtra("ActivationIntentService.EXTRA_MKS_ID", viewModel.mksId)
                putExtra("ActivationIntentService.EXTRA_ACCOUNT_ID", viewModel.accountId)
                putExtra("ActivationIntentService.EXTRA_AUTHENTICATION_METHOD", viewModel.selectedAuthenticationMethod)
            })
        }
    }

    companion object {
        /**
         * Passed to the WizardStepFragment constructor to identify this step.
         */
        const val TAG = "AuthenticationMethodSel"

        private const val BEHAVIOUR_TRACKER_EVENT_NAME = "Activation :: Authentication Method"
    }
}
