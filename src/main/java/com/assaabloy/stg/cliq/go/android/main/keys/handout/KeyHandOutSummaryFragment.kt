/*
 * Shows the last step of the key hand-out wizard and saves the hand-out. When the view is created,
 * it reads the shared activity-scoped view model and fills the text views with the key's name,
 * marking, validity, schedule and cylinder access count. When the wizard asks to move on, it shows
 * a progress dialog and starts HandoutIntentService. The result comes back through the view
 * model's summaryViewState LiveData. Done shows a success dialog that sets RESULT_OK and advances
 * the wizard, and Error shows a failure dialog.
 */
package com.assaabloy.stg.cliq.go.android.main.keys.handout

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.widget.TextView
import androidx.fragment.app.activityViewModels
import com.assaabloy.stg.cliq.go.android.R
import com.assaabloy.stg.cliq.go.android.domain.KeyDto
import com.assaabloy.stg.cliq.go.android.domain.Validity
import com.assaabloy.stg.cliq.go.android.domain.ValidityTuple
import com.assaabloy.stg.cliq.go.android.domain.schedule.Schedule
import com.assaabloy.stg.cliq.go.android.main.analytics.BehaviourTracker
import com.assaabloy.stg.cliq.go.android.main.keys.handout.services.HandoutIntentService
import com.assaabloy.stg.cliq.go.android.main.util.disableSearch
import com.assaabloy.stg.cliq.go.android.main.util.getQuantityString
import com.assaabloy.stg.cliq.go.android.main.util.KeyValidityUtil
import com.assaabloy.stg.cliq.go.android.main.util.showFailureDialog
import com.assaabloy.stg.cliq.go.android.main.util.showProgressDialog
import com.assaabloy.stg.cliq.go.android.main.util.showSuccessDialog
import com.assaabloy.stg.cliq.go.android.main.wizard.WizardStepFragment

class KeyHandOutSummaryFragment
    : WizardStepFragment(
    TAG,
    R.layout.fragment_handout_summary
) {

    override val stepTitleResourceId: Int
        get() = R.string.generic_summary

    private val viewModel: KeyHandOutViewModel by activityViewModels()

    private lateinit var keyToHandout: KeyDto

    // The empty check runs before the full-week check. Any other schedule shows size() as plain
    // digits, so a size of 3 shows "3".
    private fun getPendingScheduleString(schedule: Schedule): String {
        return when {
            schedule.isEmpty() -> getString(R.string.key_schedule_no_periods)
            schedule.isFullWeekSchedule() -> getString(R.string.key_schedule_off)
            else -> schedule.size().toString()
        }
    }

    private fun registerLiveDataListeners() {
        // Observing with viewLifecycleOwner ties the observer to this view, so a recreated view
        // gets a fresh observer instead of adding to the old one.
        viewModel.summaryViewState.observe(viewLifecycleOwner) { viewState ->
            when (viewState) {
                is KeyHandOutViewModel.SummaryViewState.Done ->
                    showSuccessDialog(viewState.message) {
                        // Report a successful result to the hosting activity
                        requireActivity().setResult(Activity.RESULT_OK)

                        // Save succeeded; advance the wizard
                        wizardHandler?.wizardStepsHandler!!.goToNextStep()
                    }
                is KeyHandOutViewModel.SummaryViewState.Error ->
                    showFailureDialog(viewState.errorCode, true)
            }
        }
    }

    private fun saveHandoutToServer() {
        // The progress dialog is shown before the service starts, so it covers the whole save
        // until summaryViewState reports a result.
        showProgressDialog()

        // The action and extra names are plain string literals, so renaming any of them must be
        // mirrored wherever this intent is read.
        val handoutService = Intent(context, HandoutIntentService::class.java).apply {
            action = "ACTION_HANDOUT_KEY_SAVE"
            putExtra("EXTRA_KEY_UUID", keyToHandout.uuid)
            putExtra("EXTRA_KEY_NAME_TO_HANDOUT", viewModel.keyToHandOutName)
            putExtra("EXTRA_VALIDITY", viewModel.validity)
            putExtra("EXTRA_SCHEDULE", viewModel.desiredSchedule)
            // putStringArrayListExtra takes an ArrayList, so the list is copied into one.
            putStringArrayListExtra("EXTRA_ACCESS_UUIDS", ArrayList(viewModel.cylinderUuids!!))
        }
        requireActivity().startService(handoutService)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // Clearing removes every item, including any the activity added, so this step shows no
        // options menu.
        menu.clear()
    }

    override fun onPause() {
        super.onPause()
        // Unregistering here and registering in onResume means this fragment keeps the view
        // model's listener active only while it is resumed.
        viewModel.unregisterEventBusListener()
    }

    override fun onResume() {
        super.onResume()
        viewModel.registerEventBusListener()
        BehaviourTracker.trackScreen(BEHAVIOUR_TRACKER_EVENT_NAME)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // keyToHandout is lateinit and is first set here. saveHandoutToServer reads it, so it must
        // not run before onViewCreated.
        keyToHandout = viewModel.keyToHandOut

        // show key name
        requireView().findViewById<TextView>(R.id.textView_fragmentHandoutSummary_name).text = viewModel.keyToHandOutName

        // show key marking
        requireView().findViewById<TextView>(R.id.textView_fragmentHandoutSummary_marking).text = keyToHandout.getMarking()

        // show validity
        requireView().findViewById<TextView>(R.id.textView_fragmentHandoutSummary_validity).text =
            getValidityText(viewModel.validity)

        // show schedule
        requireView().findViewById<TextView>(R.id.textView_fragmentHandoutSummary_schedule).text =
            getPendingScheduleString(viewModel.desiredSchedule)

        // show cylinder access count
        val cylinderUuids = viewModel.cylinderUuids
        // A null list counts as zero. The count both chooses the plural form and fills its
        // placeholder, so 3 uses the form for three with "3".
        val accessCount = cylinderUuids?.size ?: 0
        requireView().findViewById<TextView>(R.id.textView_fragmentHandoutSummary_access).text = getQuantityString(
            R.plurals.hand_out_summary_num_cylinder_accesses,
            accessCount,
            accessCount.toString()
        )

        registerLiveDataListeners()

        disableSearch()
    }

    override fun wantsToGoToNextStep() {
        saveHandoutToServer()
    }

    companion object {
        /**
         * The tag is cut to 23 characters, the tag length limit android.util.Log applies on older
         * releases.
         */
        const val TAG = "KeyHandOutSummaryFragme"
        private const val BEHAVIOUR_TRACKER_EVENT_NAME = "Key Hand Out :: Summary"

        /**
         * The desired validity is paired with Validity.NEVER as the tuple's first member for
         * KeyValidityUtil. A null validity throws at the !!.
         */
        private fun getValidityText(validity: Validity?) = KeyValidityUtil.getReadableDesiredValidity(
            ValidityTuple(Validity.NEVER, validity!!)
        )
    }
}
