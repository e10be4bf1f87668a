/*
 * Final wizard step that shows the activation-done layout with an empty options menu and records a
 * screen view on each resume. isPreviousStepAllowed returns previousStepAllowed, which starts
 * false and is never changed in this class, so going back from this step is refused.
 */
package com.assaabloy.stg.cliq.go.android.main.activation

import android.view.Menu
import android.view.MenuInflater
import com.assaabloy.stg.cliq.go.android.R
import com.assaabloy.stg.cliq.go.android.main.analytics.BehaviourTracker
import com.assaabloy.stg.cliq.go.android.main.wizard.WizardStepFragment

private const val BEHAVIOUR_TRACKER_EVENT_NAME = "Activation :: Done"

class SuccessFragment : WizardStepFragment(
    TAG,
    R.layout.fragment_enrollment_success) {

    override val stepTitleResourceId: Int = R.string.enrolment_done_header

    override fun isPreviousStepAllowed() = previousStepAllowed

    private var previousStepAllowed = false

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // Logs the menu and inflater through their toString output before the menu is emptied.
        logger.debug(String.format("onCreateOptionsMenu(menu=[%s], inflater=[%s])", menu, inflater))
        // Clearing after the superclass call leaves no items, whatever it added.
        menu.clear()
    }

    override fun onResume() {
        super.onResume()

        BehaviourTracker.trackScreen(BEHAVIOUR_TRACKER_EVENT_NAME)
    }

    companion object {

        const val TAG = "SuccessFragment"
    }
}
