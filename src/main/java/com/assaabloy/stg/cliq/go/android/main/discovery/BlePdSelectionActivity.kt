/*
 * Runs a one-step wizard whose only step is BlePdSelectionFragment, hides the toolbar each time
 * the activity resumes, and closes the activity once the wizard reports it is done.
 */
package com.assaabloy.stg.cliq.go.android.main.discovery

import com.assaabloy.stg.cliq.go.android.main.wizard.WizardActivity
import com.assaabloy.stg.cliq.go.android.main.wizard.WizardStepFragment

class BlePdSelectionActivity : WizardActivity() {
    override val wizardSteps: List<Class<out WizardStepFragment>>
        get() = listOf<Class<out WizardStepFragment>>(BlePdSelectionFragment::class.java)

    override fun onResume() {
        super.onResume()
        hideToolbar()
    }

    override fun onWizardDone() {
        finish()
    }
}
