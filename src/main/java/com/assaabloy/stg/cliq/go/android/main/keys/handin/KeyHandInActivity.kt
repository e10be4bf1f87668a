/*
 * Runs a three-step hand-in wizard: key selection, then options, then summary. It finishes the
 * activity when the wizard is done and hides the toolbar on every resume.
 */
package com.assaabloy.stg.cliq.go.android.main.keys.handin

import com.assaabloy.stg.cliq.go.android.main.wizard.WizardActivity
import com.assaabloy.stg.cliq.go.android.main.wizard.WizardStepFragment

class KeyHandInActivity : WizardActivity() {

    companion object {
        const val TAG = "KeyHandInActivity"

        /**
         * Names of extras passed to the activity.
         */
        const val ARG_KEY_UUID_TO_HANDIN = "KeyHandInActivity.ARG_KEY_UUID_TO_HANDIN"
        const val ARG_KEY_UUID_RESET = "KeyHandInActivity.ARG_KEY_UUID_RESET"
    }

    /**
     * The list order is the order in which the steps are shown.
     */
    override val wizardSteps: List<Class<out WizardStepFragment>> = listOf(
        KeyHandInSelectionFragment::class.java,
        KeyHandInOptionsFragment::class.java,
        KeyHandInSummaryFragment::class.java,
    )

    override fun onWizardDone() {
        finish()
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so the toolbar stays hidden after returning to the activity.
        hideToolbar()
    }
}
