/*
 * Shows a bundled license agreement in a web view as one wizard step and lets the wizard advance
 * only once the user ticks the accept checkbox. Each click on the checkbox copies its checked
 * state into isLicenseAccepted and asks the wizard handler to refresh the Next button, which reads
 * isStepReadyForNext. When the wizard asks to advance, wantsToGoToNextStep either moves on or puts
 * an error on the checkbox. wizardStepsHandler must already be set by onViewCreated, since it is
 * dereferenced with !! there.
 */
package com.assaabloy.stg.cliq.go.android.main.activation

import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.webkit.WebView
import android.widget.CheckBox
import com.assaabloy.stg.cliq.go.android.R
import com.assaabloy.stg.cliq.go.android.main.analytics.BehaviourTracker
import com.assaabloy.stg.cliq.go.android.main.wizard.WizardStepFragment

class LicenseFragment : WizardStepFragment(
    TAG,
    R.layout.fragment_enrollment_license
), View.OnClickListener {

    /**
     * Mirrors the checkbox. Only onClick changes it, and it starts false, so the step is not ready
     * until the user ticks the box.
     */
    private var isLicenseAccepted = false
    override val stepTitleResourceId: Int = R.string.generic_license_agreement


    private fun accepted() {
        wizardStepsHandler!!.goToNextStep()
    }

    /**
     * Returns the readiness flag and, when it is false, also sets a fixed error text on the
     * checkbox.
     */
    private fun validateAcceptLicenceAgreementWithErrorHandling(): Boolean {
        return if (!isStepReadyForNext()) {
            val checkBox = requireView().findViewById<CheckBox>(R.id.checkBox_fragmentEnrollmentLicense_acceptLicenseAgreement)
            checkBox.error = "You have to accept the license agreement"
            false
        } else {
            true
        }
    }


    override fun isStepReadyForNext(): Boolean = isLicenseAccepted


    override fun onClick(view: View) {

        if (view.id == R.id.checkBox_fragmentEnrollmentLicense_acceptLicenseAgreement) {
            val checkBox = requireView().findViewById<CheckBox>(R.id.checkBox_fragmentEnrollmentLicense_acceptLicenseAgreement)
            isLicenseAccepted = checkBox.isChecked
            // Refreshing after every click lets the Next button follow the new accept state,
            // whether the box was just ticked or unticked.
            wizardStepsHandler!!.refreshNextButton()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // Clearing after the superclass call leaves this step with no option items.
        menu.clear()
    }

    override fun onResume() {
        super.onResume()

        BehaviourTracker.trackScreen(BEHAVIOUR_TRACKER_EVENT_NAME)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        val webView = requireView().findViewById<WebView>(R.id.webView_fragmentEnrollmentLicense_licenseEnrollmentText)
        webView.loadUrl(ASSET_DIRECTORY + EULA_FILE)

        val checkBox = requireView().findViewById<CheckBox>(R.id.checkBox_fragmentEnrollmentLicense_acceptLicenseAgreement)
        // Setting isChecked in code does not fire the click listener, so isLicenseAccepted changes
        // only on a user click.
        checkBox.isChecked = false
        checkBox.setOnClickListener(this)

        // Sets the Next button's initial state from the current flag.
        wizardStepsHandler!!.refreshNextButton()

        super.onViewCreated(view, savedInstanceState)
    }

    override fun wantsToGoToNextStep() {

        if (validateAcceptLicenceAgreementWithErrorHandling()) {
            accepted()
        } else {
            // The step stays where it is, and the button is redrawn for the not-ready state.
            wizardStepsHandler!!.refreshNextButton()
        }

    }

    companion object {
        const val TAG = "LicenseFragment"

        private const val BEHAVIOUR_TRACKER_EVENT_NAME = "License Agreement"

        private const val ASSET_DIRECTORY = "file:///android_asset/"
        private const val EULA_FILE = "legal/CLIQ_Go_EULA_Android_20210112.html"
    }
}
