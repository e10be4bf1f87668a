/*
 * Hosts the enrollment wizard: it lists the step fragments in order, picks one-way navigation, and
 * closes itself when the wizard reports it is done. The step fragments share data through the
 * wizard state under the keys declared here.
 */
package com.assaabloy.stg.cliq.go.android.main.enrollment.main;

import android.os.Bundle;

import com.assaabloy.stg.cliq.android.common.util.log.Logger;
import com.assaabloy.stg.cliq.go.android.R;
import com.assaabloy.stg.cliq.go.android.main.wizard.WizardActivity;
import com.assaabloy.stg.cliq.go.android.main.wizard.WizardNavigationType;
import com.assaabloy.stg.cliq.go.android.main.wizard.WizardStepFragment;

import java.util.Arrays;
import java.util.List;

public class EnrollmentActivity extends WizardActivity {
    public static final String TAG = "EnrollmentActivity";

    private final Logger logger = new Logger(this, TAG);

    /**
     * Package-private keys into the wizard state; earlier steps write values under them and later
     * steps read them.
     */
    static final String ARGS_MKS_ID = "ARGS_MKS_ID";
    static final String ARGS_ACCOUNT_ID = "ARGS_ACCOUNT_ID";
    static final String ARGS_AUTHENTICATION_METHOD = "ARGS_AUTHENTICATION_METHOD";
    static final String ARGS_AVAILABLE_AUTHENTICATION_METHODS = "ARGS_AVAILABLE_AUTHENTICATION_METHODS";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        logger.debug(String.format("onCreate(savedInstanceState=[%s])", savedInstanceState));
        super.onCreate(savedInstanceState);

        overridePendingTransition(R.anim.slide_in_left, R.anim.fade_out);
    }

    @Override
    public List<Class<? extends WizardStepFragment>> getWizardSteps() {
        // Order matters: AuthenticationMethodSelectionFragment reads
        // ARGS_AVAILABLE_AUTHENTICATION_METHODS and ARGS_MKS_ID stored by earlier steps, and
        // writes ARGS_AUTHENTICATION_METHOD for the steps after it.
        return Arrays.asList(
                LicenseFragment.class,
                ActivationFragment.class,
                AuthenticationMethodSelectionFragment.class,
                AuthenticationFragment.class,
                PasswordSelectionFragment.class,
                SuccessFragment.class);
    }

    @Override
    public WizardNavigationType getWizardNavigationType() {
        return WizardNavigationType.UNIDIRECTIONAL;
    }

    @Override
    public void onWizardDone() {
        // Closes the activity once the last step completes.
        finish();
    }
}
