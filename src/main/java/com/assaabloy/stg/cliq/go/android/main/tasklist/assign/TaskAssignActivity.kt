/*
 * Runs a one-step wizard whose step shares this activity's view model, handing it the cylinder
 * UUIDs from the launch intent, and finishes when the wizard is done.
 */
package com.assaabloy.stg.cliq.go.android.main.tasklist.assign

import androidx.activity.viewModels
import com.assaabloy.stg.cliq.go.android.main.wizard.WizardActivity
import com.assaabloy.stg.cliq.go.android.main.wizard.WizardStepFragment

class TaskAssignActivity : WizardActivity() {

    companion object {
        const val TAG = "TaskAssignActivity"
        const val ARG_CYLINDER_UUIDS = "$TAG.ARG_CYLINDER_UUIDS"
    }

    override val viewModel: TaskAssignViewModel by viewModels()

    override val wizardSteps: List<Class<out WizardStepFragment>> get() {
        // Throws if the launch intent lacks the UUID list.
        viewModel.selectedCylinderUuids = intent.getStringArrayListExtra(ARG_CYLINDER_UUIDS)!!
        return listOf(TaskAssignFragment::class.java)
    }

    override fun onResume() {
        super.onResume()
        hideToolbar()
    }

    override fun onWizardDone() = finish()
}
