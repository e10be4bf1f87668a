/*
 * Runs the key hand-out wizard through six step fragments in a fixed order: key selection, name,
 * validity, schedule, cylinder access and summary. The activity closes itself when the wizard
 * reports it is done, and it hides the toolbar every time it resumes.
 */
package com.assaabloy.stg.cliq.go.android.main.keys.handout

import com.assaabloy.stg.cliq.go.android.main.wizard.WizardActivity
import com.assaabloy.stg.cliq.go.android.main.wizard.WizardStepFragment

class KeyHandOutActivity : WizardActivity() {

    override val wizardSteps = listOf(
        KeyHandOutSelectionFragment::class.java,
        KeyHandOutNameSelectionFragment::class.java,
        KeyHandOutValiditySelectionFragment::class.java,
        KeyHandOutScheduleSelectionFragment::class.java,
        KeyHandOutCylinderAccessSelectionFragment::class.java,
        KeyHandOutSummaryFragment::class.java
    )

    override fun onWizardDone() {
        finish()
    }

    override fun onResume() {
        super.onResume()

        hideToolbar()
    }

    companion object {
        const val TAG = "KeyHandOutActivity"
    }
}
