/*
 * Runs the audit trail request as a wizard whose step list depends on how the activity was
 * started. When the intent carries a cylinder UUID, that UUID is written into the wizard state
 * under ARG_CYLINDER_UUID and the cylinder selection step is left out. Otherwise the user picks
 * the cylinder first. The step fragments then pass data to each other only through that wizard
 * state, keyed by ARG_CYLINDER_UUID and ARG_KEY_UUID.
 */
package com.assaabloy.stg.cliq.go.android.main.cylinders.audittrails.request;

import android.os.Bundle;

import com.assaabloy.stg.cliq.android.common.util.log.Logger;
import com.assaabloy.stg.cliq.go.android.R;
import com.assaabloy.stg.cliq.go.android.main.wizard.WizardActivity;
import com.assaabloy.stg.cliq.go.android.main.wizard.WizardStepFragment;

import java.util.Arrays;
import java.util.List;

public class AuditTrailRequestActivity extends WizardActivity {

    /**
     * These names serve both as intent extra names and as wizard state keys, and the fragments
     * read and write them under the same names.
     */
    public static final String ARG_CYLINDER_UUID = "AuditTrailRequestActivity.ARG_CYLINDER_UUID";
    public static final String ARG_KEY_UUID = "AuditTrailRequestActivity.ARG_KEY_UUID";

    public static final String TAG = "AuditTrailRequestActivity";
    private final Logger logger = new Logger(this, TAG);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logger.debug(String.format("onCreate(savedInstanceState=[%s])", savedInstanceState));
        overridePendingTransition(R.anim.slide_in_left, R.anim.fade_out);
    }

    @Override
    public List<Class<? extends WizardStepFragment>> getWizardSteps() {

        String cylinderUuid = getIntent().getStringExtra(ARG_CYLINDER_UUID);

        List<Class<? extends WizardStepFragment>> wizardSteps;

        // Example: with no extra the wizard has four steps, starting with cylinder selection. With
        // the extra "abc" it has three steps, and the state holds ARG_CYLINDER_UUID = "abc" for
        // them to read.
        if (cylinderUuid == null) {
            wizardSteps =
                    Arrays.asList(
                            SelectCylinderFragment.class,
                            VerifyAuditTrailRequestFragment.class,
                            SelectAssignKeyFragment.class,
                            SummaryFragment.class);

        } else {

            getWizardStateHandler().set(ARG_CYLINDER_UUID, cylinderUuid);

            wizardSteps =
                    Arrays.asList(
                            VerifyAuditTrailRequestFragment.class,
                            SelectAssignKeyFragment.class,
                            SummaryFragment.class);

        }
        return wizardSteps;
    }

    @Override
    public void onWizardDone() {
        finish();
    }
}
