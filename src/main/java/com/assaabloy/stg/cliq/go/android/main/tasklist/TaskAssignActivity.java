/*
 * Hosts a one-step wizard in which the user picks a key for a set of cylinders. The cylinder UUIDs
 * arrive as a string list in the launching intent. getWizardSteps copies them into wizard state so
 * TaskAssignFragment can read them, and finishing the wizard simply closes the activity.
 */
package com.assaabloy.stg.cliq.go.android.main.tasklist;

import android.os.Bundle;

import com.assaabloy.stg.cliq.android.common.util.log.Logger;
import com.assaabloy.stg.cliq.go.android.R;
import com.assaabloy.stg.cliq.go.android.main.wizard.WizardActivity;
import com.assaabloy.stg.cliq.go.android.main.wizard.WizardStepFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TaskAssignActivity extends WizardActivity {

    public static final String ARG_CYLINDER_UUIDS = "TaskAssignActivity.ARG_CYLINDER_UUIDS";
    /**
     * Wizard-state key under which the fragment stores the chosen key UUID, so a selection can be
     * restored when its view is created again.
     */
    public static final String ARG_KEY_TO_ASSIGN = "TaskAssignActivity.ARG_KEY_TO_ASSIGN";

    public static final String TAG = "TaskAssignActivity";
    private final Logger logger = new Logger(this, TAG);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logger.debug(String.format("onCreate(savedInstanceState=[%s])", savedInstanceState));
        overridePendingTransition(R.anim.slide_in_left, R.anim.fade_out);
    }

    @Override
    public List<Class<? extends WizardStepFragment>> getWizardSteps() {
        ArrayList<String> cylinderToProgramUuid = getIntent().getStringArrayListExtra(ARG_CYLINDER_UUIDS);
        getWizardStateHandler().set(ARG_CYLINDER_UUIDS, cylinderToProgramUuid);
        return Collections.singletonList(TaskAssignFragment.class);
    }

    @Override
    public void onWizardDone() {
        finish();
    }
}
