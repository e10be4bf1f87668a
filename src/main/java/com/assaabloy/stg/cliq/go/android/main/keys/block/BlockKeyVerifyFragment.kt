/*
 * A wizard step that shows the key chosen for blocking so the user can confirm it before the block
 * is saved. It reads the key from a view model shared with the activity, then fills in its
 * marking, display name and icon, each coloured from KeyUtil. The wizard skips this step entirely
 * when blocking the key would affect no cylinders.
 */
package com.assaabloy.stg.cliq.go.android.main.keys.block

import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.ViewModel

import com.assaabloy.stg.cliq.go.android.R
import com.assaabloy.stg.cliq.go.android.main.analytics.BehaviourTracker
import com.assaabloy.stg.cliq.go.android.main.util.AffectedCylindersCalculator
import com.assaabloy.stg.cliq.go.android.main.util.KeyUtil
import com.assaabloy.stg.cliq.go.android.main.util.disableSearch
import com.assaabloy.stg.cliq.go.android.main.util.getColor
import com.assaabloy.stg.cliq.go.android.main.util.setDrawableColor
import com.assaabloy.stg.cliq.go.android.main.wizard.WizardStepFragment

private const val BEHAVIOUR_TRACKER_EVENT_NAME = "Key Blocking :: Key Selection Confirmation"

class BlockKeyVerifyFragment : WizardStepFragment(TAG, R.layout.fragment_block_verify_key) {

    companion object {
        const val TAG = "BlockKeyVerifyFragment"
    }

    override val stepTitleResourceId: Int = R.string.block_key_verify_header

    /**
     * Scoped to the activity, so the key picked in an earlier step of the same wizard is the one
     * shown here.
     */
    private val viewModel: BlockKeyViewModel by activityViewModels()

    override fun onResume() {
        super.onResume()
        logger.debug("onResume()")
        // Throws if no steps handler is attached when the fragment resumes; the refresh runs on
        // each resume so the Next button reflects this step.
        wizardStepsHandler!!.refreshNextButton()
        BehaviourTracker.trackScreen(BEHAVIOUR_TRACKER_EVENT_NAME)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The key must already be set on the shared view model before this view is created.
        val key = viewModel.keyToBlock

        // Update key details
        requireView().findViewById<TextView>(R.id.textView_fragmentBlockVerifyKey_toBeBlockedMarking).apply {
            text = key.marking
            setTextColor(this@BlockKeyVerifyFragment.getColor(KeyUtil.getMarkingColorResId(key)))
        }
        requireView().findViewById<TextView>(R.id.textView_fragmentBlockVerifyKey_toBeBlockedName).apply {
            text = KeyUtil.getDisplayName(key)
            setTextColor(this@BlockKeyVerifyFragment.getColor(KeyUtil.getNameColorResId(key)))
        }
        requireView().findViewById<AppCompatImageView>(R.id.imageView_fragmentBlockVerifyKey_toBeBlockedIcon).apply {
            setImageResource(KeyUtil.getIconResId(key))
            setDrawableColor(KeyUtil.getIconColorResId(key))
        }

        // Search is disabled while this confirmation screen is shown.
        disableSearch()

        super.onViewCreated(view, savedInstanceState)
    }

    /**
     * Returns true, meaning skip, when the calculator finds no cylinder affected by blocking this
     * key. The argument must be a BlockKeyViewModel; null or another type makes the cast throw.
     */
    override fun shouldAutoSkipStep(viewModel: ViewModel?): Boolean {
        val affectedCylindersCalculator = AffectedCylindersCalculator()
        return !affectedCylindersCalculator.isAnyAffectedCylindersForBlocking((viewModel as BlockKeyViewModel).keyToBlock)
    }
}
