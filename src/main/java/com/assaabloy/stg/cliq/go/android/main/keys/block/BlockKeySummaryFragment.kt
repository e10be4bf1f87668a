/*
 * Shows the summary step of a key-blocking wizard, filling the screen from the activity-scoped
 * view model with the key to be blocked and, if one exists, the updater key. Choosing next does
 * not move on straight away: it shows a progress dialog and starts a background service to save
 * the block. The outcome comes back through the view model's dialog state, which this fragment
 * observes. The view model's event-bus listeners are active only between onResume and onPause. A
 * success dialog sets the activity result to OK and advances the wizard.
 */
package com.assaabloy.stg.cliq.go.android.main.keys.block

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.fragment.app.activityViewModels

import com.assaabloy.stg.cliq.go.android.R
import com.assaabloy.stg.cliq.go.android.domain.KeyDto
import com.assaabloy.stg.cliq.go.android.domain.predicates.IsAssignedToAnyKey
import com.assaabloy.stg.cliq.go.android.main.analytics.BehaviourTracker
import com.assaabloy.stg.cliq.go.android.main.keys.block.services.BlockIntentService
import com.assaabloy.stg.cliq.go.android.main.util.AffectedCylindersCalculator
import com.assaabloy.stg.cliq.go.android.main.util.KeyUtil
import com.assaabloy.stg.cliq.go.android.main.util.disableSearch
import com.assaabloy.stg.cliq.go.android.main.util.getColor
import com.assaabloy.stg.cliq.go.android.main.util.getQuantityString
import com.assaabloy.stg.cliq.go.android.main.util.gone
import com.assaabloy.stg.cliq.go.android.main.util.setDrawableColor
import com.assaabloy.stg.cliq.go.android.main.util.showFailureDialog
import com.assaabloy.stg.cliq.go.android.main.util.showIfElseGone
import com.assaabloy.stg.cliq.go.android.main.util.showProgressDialog
import com.assaabloy.stg.cliq.go.android.main.util.showSuccessDialog
import com.assaabloy.stg.cliq.go.android.main.wizard.WizardStepFragment

import org.apache.commons.collections4.IterableUtils

class BlockKeySummaryFragment :
    WizardStepFragment(TAG, R.layout.fragment_block_key_summary) {

    companion object {
        const val TAG = "BlockKeySummaryFragment"
        /**
         * Screen name sent to the behaviour tracker each time the step resumes.
         */
        private const val BEHAVIOUR_TRACKER_EVENT_NAME = "Key Blocking :: Summary"
    }

    /**
     * Scoped to the hosting activity, so this fragment and the other wizard steps in that activity
     * read and write the same view model instance.
     */
    private val viewModel: BlockKeyViewModel by activityViewModels()

    /**
     * Computed getter, so the debug log line is written on every read of the title.
     */
    override val stepTitleResourceId: Int get() {
        logger.debug("getStepTitleResourceId()")

        return R.string.generic_summary
    }

    override fun onPause() {
        logger.debug("onPause()")

        // Unregistered before super.onPause so the listeners match the registration made in
        // onResume.
        viewModel.unregisterEventBusListeners()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        logger.debug("onResume()")

        viewModel.registerEventBusListeners()
        BehaviourTracker.trackScreen(BEHAVIOUR_TRACKER_EVENT_NAME)
    }

    /**
     * Builds the summary from the view model's current keys and then attaches observers, so the
     * view must exist before any of these helpers run.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setUpUiForKeyToBlock(viewModel.keyToBlock)

        // Without an updater key, the updater's key container, its header and the assignment
        // warning are all hidden instead of being filled.
        if (viewModel.hasUpdaterKey) {
            setUpUiForUpdaterKey(viewModel.updaterKey)
        } else {
            // hide UI elements for updater key
            requireView().findViewById<RelativeLayout>(R.id.relativeLayout_fragmentBlockKeySummary_keyContainer)
                .gone()
            requireView().findViewById<TextView>(R.id.textView_fragmentBlockKeySummary_headerAssigned)
                .gone()
            requireView().findViewById<LinearLayout>(R.id.linearLayout_fragmentBlockKeySummary_assignmentWarningContainer)
                .gone()
        }

        setUpLiveDataListeners()

        disableSearch()
    }

    /**
     * Starts the save only. The wizard moves on later, from the success callback in
     * setUpLiveDataListeners.
     */
    override fun wantsToGoToNextStep() {
        logger.debug("wantsToGoToNextStep()")

        saveBlockToServer()
    }

    /**
     * The progress dialog is shown first because the save runs in a separate service and its
     * result arrives asynchronously through dialogState.
     */
    private fun saveBlockToServer() {
        showProgressDialog()

        // send intent to block intent service
        val intent = Intent(context, BlockIntentService::class.java)
        intent.action = "BlockIntentService.ACTION_BLOCK_KEY_SAVE"
        // Action and extra keys are plain string literals, so the service has to look them up
        // under exactly the same text.
        intent.putExtra("BlockIntentService.EXTRA_BLOCK_KEY_VERIFIED_ID", viewModel.keyToBlockUuid)
        if (viewModel.hasUpdaterKey) {
            // The updater key UUID is added only when an updater key exists. Otherwise the intent
            // carries no assign extra at all.
            intent.putExtra("BlockIntentService.EXTRA_BLOCK_KEY_ASSIGN_KEY_UUID", viewModel.updaterKeyUuid)
        }
        requireContext().startService(intent)
    }

    private fun setUpLiveDataListeners() {
        // Bound to viewLifecycleOwner, so the observer is removed when the view is destroyed.
        // Dialog states other than Error and Success fall through the when and do nothing.
        viewModel.dialogState.observe(viewLifecycleOwner) { dialogState ->
            when (dialogState) {
                is BlockKeyViewModel.DialogState.Error -> {
                    showFailureDialog(dialogState.errorCode)
                }

                is BlockKeyViewModel.DialogState.Success -> {
                    // Only inside the success dialog's callback is the activity result set to OK
                    // and the next step requested. This requires wizardStepsHandler to be set by
                    // then, or the !! throws.
                    showSuccessDialog(dialogState.messageResId) {
                        requireActivity().setResult(Activity.RESULT_OK)
                        wizardStepsHandler!!.goToNextStep()
                    }
                }
            }
        }
    }

    /**
     * Marking, name and icon colours all come from KeyUtil for this key. The cylinder count then
     * decides the label, icon and info text.
     */
    private fun setUpUiForKeyToBlock(keyToBlock: KeyDto) {
        // marking
        val textView_marking = requireView().findViewById<TextView>(R.id.textView_fragmentBlockKeySummary_markingBlocked)
        textView_marking.text = keyToBlock.marking
        textView_marking.setTextColor(
            getColor(KeyUtil.getMarkingColorResId(keyToBlock))
        )

        // name
        val textView_name = requireView().findViewById<TextView>(R.id.textView_fragmentBlockKeySummary_nameBlocked)
        textView_name.text = KeyUtil.getDisplayName(keyToBlock)
        textView_name.setTextColor(
            getColor(KeyUtil.getNameColorResId(keyToBlock))
        )

        // icon
        val appImageView_toBeBlockedIcon = requireView().findViewById<AppCompatImageView>(
            R.id.imageView_fragmentBlockKeySummary_toBeBlockedIcon
        )
        appImageView_toBeBlockedIcon.setDrawableColor(
            KeyUtil.getIconColorResId(keyToBlock)
        )

        // labels
        //   num affected cylinders
        val textView_numAffectedCylinders = requireView().findViewById<TextView>(R.id.textView_fragmentBlockKeySummary_cylinderJobsTasklist)
        // The count is used twice: to pick the plural form and, as a string, as the format
        // argument. For example, in English 1 selects the singular form showing "1", and 3 selects
        // the plural form showing "3". Each call builds a new calculator and recomputes the count.
        textView_numAffectedCylinders.text = getQuantityString(
            R.plurals.block_key_summary_num_affected_cylinders,
            getNumAffectedCylinders(keyToBlock),
            getNumAffectedCylinders(keyToBlock).toString()
        )
        //   icon and info text of key action info
        if (getNumAffectedCylinders(keyToBlock) == 0) {
            // No affected cylinders shows the blue info icon with the info text.
            requireView().findViewById<AppCompatImageView>(R.id.imageView_fragmentBlockKeySummary_keyActionInfoIcon)
                .setImageResource(R.drawable.ic_info)
            requireView().findViewById<AppCompatImageView>(R.id.imageView_fragmentBlockKeySummary_keyActionInfoIcon)
                .setDrawableColor(R.color.assa_abloy_blue_60)
            requireView().findViewById<TextView>(R.id.textView_fragmentBlockKeySummary_actionInfoText)
                .setText(R.string.block_key_summary_info)
        } else {
            // One or more affected cylinders shows the orange warning icon with the warning text.
            requireView().findViewById<AppCompatImageView>(R.id.imageView_fragmentBlockKeySummary_keyActionInfoIcon)
                .setImageResource(R.drawable.ic_warning)
            requireView().findViewById<AppCompatImageView>(R.id.imageView_fragmentBlockKeySummary_keyActionInfoIcon)
                .setDrawableColor(R.color.assa_abloy_orange)
            requireView().findViewById<TextView>(R.id.textView_fragmentBlockKeySummary_actionInfoText)
                .setText(R.string.block_key_summary_warning)
        }
    }

    /**
     * Fills the updater key's marking, name and icon the same way as for the blocked key. It also
     * decides whether the assignment warning is visible.
     */
    private fun setUpUiForUpdaterKey(updaterKey: KeyDto) {
        // marking
        val textView_marking = requireView().findViewById<TextView>(R.id.textView_fragmentBlockKeySummary_updaterKeyMarking)
        textView_marking.text = updaterKey.marking
        textView_marking.setTextColor(
            getColor(KeyUtil.getMarkingColorResId(updaterKey))
        )

        // name
        val textView_name = requireView().findViewById<TextView>(R.id.textView_fragmentBlockKeySummary_updaterKeyName)
        textView_name.text = KeyUtil.getDisplayName(updaterKey)
        textView_name.setTextColor(
            getColor(KeyUtil.getNameColorResId(updaterKey))
        )

        // icon
        val appImageView_icon = requireView().findViewById<AppCompatImageView>(
            R.id.imageView_fragmentBlockKeySummary_updaterKeyIcon
        )
        appImageView_icon.setDrawableColor(
            KeyUtil.getIconColorResId(updaterKey)
        )

        // assignment warning
        val linearLayout_assignmentWarning = requireView().findViewById<LinearLayout>(R.id.linearLayout_fragmentBlockKeySummary_assignmentWarningContainer)
        // The container is shown only when the check returns true, and set to gone otherwise.
        linearLayout_assignmentWarning.showIfElseGone(
            hasAnyAffectedCylinderLockedForProgrammingForBlockingOrIsAssigned()
        )
    }

    /**
     * Counts cylinders for the key being blocked, using a fresh calculator on every call.
     */
    private fun getNumAffectedCylinders(keyDto: KeyDto): Int {
        return AffectedCylindersCalculator().getNumberOfAffectedCylindersForBlocking(keyDto)
    }

    /**
     * Check whether any affected cylinder is assigned or is locked for programming.
     */
    private fun hasAnyAffectedCylinderLockedForProgrammingForBlockingOrIsAssigned(): Boolean {
        // Both checks concern the key being blocked, not the updater key, even though the result
        // controls the updater section's warning.
        val affectedCylindersCalculator = AffectedCylindersCalculator()

        // check whether affected cylinder is locked for programming
        if (affectedCylindersCalculator.hasAnyAffectedCylinderLockedForProgrammingForBlocking(viewModel.keyToBlock)) {
            // Returns early when a cylinder is locked for programming, so the affected-cylinder
            // list is fetched only when none is locked.
            return true
        }

        // check whether affected cylinder is assigned
        val affectedCylinders = affectedCylindersCalculator.getAffectedCylindersForBlocking(viewModel.keyToBlock)

        // True if at least one affected cylinder matches IsAssignedToAnyKey. An empty list gives
        // false.
        return IterableUtils.matchesAny(affectedCylinders, IsAssignedToAnyKey())
    }
}
