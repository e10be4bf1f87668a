/*
 * Shows the license agreement from the app's bundled assets in a WebView and keeps the wizard's
 * next button disabled until the user ticks the accept checkbox. Each checkbox click copies its
 * state into a flag and refreshes the button. Pressing next checks the flag again and either
 * advances or marks the checkbox with an error.
 */
package com.assaabloy.stg.cliq.go.android.main.enrollment.main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;

import com.assaabloy.stg.cliq.go.android.R;
import com.assaabloy.stg.cliq.go.android.main.analytics.BehaviourTracker;
import com.assaabloy.stg.cliq.go.android.main.wizard.WizardStepFragment;

public class LicenseFragment extends WizardStepFragment implements View.OnClickListener  {
    public static final String TAG = "LicenseFragment";
    private static final String BEHAVIOUR_TRACKER_EVENT_NAME = "License Agreement";

    /**
     * Appended to ASSET_DIRECTORY to build a file URL that loads the page from the APK's assets
     * folder.
     */
    private static final String EULA_FILE = "legal/CLIQ_Go_EULA_Android_20150316.html";
    private static final String ASSET_DIRECTORY = "file:///android_asset/";

    private CheckBox acceptLicenseAgreementCheckBox;
    /**
     * Mirrors the checkbox; it stays false until the first click, because isStepReadyForNext reads
     * this flag rather than the view.
     */
    private boolean acceptLicenseAgreement;

    public LicenseFragment() {
        super(TAG);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        BehaviourTracker.trackAppView(getActivity(), BEHAVIOUR_TRACKER_EVENT_NAME);

        View rootView = inflater.inflate(R.layout.fragment_enrollment_license, container, false);

        WebView webView = (WebView) rootView.findViewById(R.id.license_enrollment_text);
        webView.loadUrl(ASSET_DIRECTORY + EULA_FILE);

        acceptLicenseAgreementCheckBox = (CheckBox) rootView.findViewById(R.id.checkbox_accept_license_agreement);
        // Starts unchecked each time the view is built, matching the flag's default.
        acceptLicenseAgreementCheckBox.setChecked(false);
        acceptLicenseAgreementCheckBox.setOnClickListener(this);

        updateNextButton();

        return rootView;
    }

    private void updateNextButton() {
        getWizardStepsHandler().refreshNextButton();
    }

    @Override
    public boolean isStepReadyForNext() {
        return acceptLicenseAgreement;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        menu.clear();
    }

    @Override
    public void onClick(View view) {
        // Reading isChecked after the click gives the toggled state, so unticking the box disables
        // next again.
        if (view.getId() == R.id.checkbox_accept_license_agreement) {
            acceptLicenseAgreement = acceptLicenseAgreementCheckBox.isChecked();
            updateNextButton();
        }
    }

    @Override
    public int getStepTitleResourceId() {
        return R.string.generic_license_agreement;
    }

    @Override
    public void wantsToGoToNextStep() {
        // Kept as a check even though next should already be disabled without acceptance; on
        // failure the button is refreshed again.
        boolean acceptedLicenseAgreement  = validateAcceptLicenceAgreementWithErrorHandling();
        if (acceptedLicenseAgreement) {
            accepted();
        } else {
            updateNextButton();
        }
    }

    private boolean validateAcceptLicenceAgreementWithErrorHandling() {
        boolean valid = true;

        // The error message is a fixed English string, not a string resource.
        if (!acceptLicenseAgreement) {
            acceptLicenseAgreementCheckBox.setError("You have to accept the license agreement");
            valid = false;
        }

        return valid;
    }

    private void accepted() {
        getWizardStepsHandler().goToNextStep();
    }
}
