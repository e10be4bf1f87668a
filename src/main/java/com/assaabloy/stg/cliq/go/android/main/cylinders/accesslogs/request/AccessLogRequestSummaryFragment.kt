/*
 * Shows the summary step of the access-log request wizard. It fills in the cylinder's marking,
 * name and icon colors, and shows the updater key's details only when the activity-scoped view
 * model has one; otherwise it hides the key section. When the user moves on, it shows a progress
 * dialog and starts CylindersIntentService with the cylinder UUID and, if present, the key UUID.
 * The result comes back through the view model's view-state LiveData: an error shows a failure
 * dialog, and success shows a dialog whose callback sets RESULT_OK and advances the wizard.
 */
package com.assaabloy.stg.cliq.go.android.main.cylinders.accesslogs.request

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import com.assaabloy.stg.cliq.go.android.R
import com.assaabloy.stg.cliq.go.android.main.analytics.BehaviourTracker
import com.assaabloy.stg.cliq.go.android.main.cylinders.accesslogs.AccessLogRequestViewState
import com.assaabloy.stg.cliq.go.android.main.cylinders.services.CylindersIntentService
import com.assaabloy.stg.cliq.go.android.main.util.KeyUtil
import com.assaabloy.stg.cliq.go.android.main.util.disableSearch
import com.assaabloy.stg.cliq.go.android.main.util.getColor
import com.assaabloy.stg.cliq.go.android.main.util.getDisplayName
import com.assaabloy.stg.cliq.go.android.main.util.getIconColorResId
import com.assaabloy.stg.cliq.go.android.main.util.getMarkingColorResId
import com.assaabloy.stg.cliq.go.android.main.util.getNameColorResId
import com.assaabloy.stg.cliq.go.android.main.util.gone
import com.assaabloy.stg.cliq.go.android.main.util.setDrawableColor
import com.assaabloy.stg.cliq.go.android.main.util.showFailureDialog
import com.assaabloy.stg.cliq.go.android.main.util.showProgressDialog
import com.assaabloy.stg.cliq.go.android.main.util.showSuccessDialog
import com.assaabloy.stg.cliq.go.android.main.wizard.WizardStepFragment
import kotlinx.android.synthetic.main.fragment_access_log_request_summary.*

private const val BEHAVIOUR_TRACKER_EVENT_NAME = "Access Log Request :: Summary"

class AccessLogRequestSummaryFragment :
    WizardStepFragment(TAG, R.layout.fragment_access_log_request_summary) {

    companion object {
        const val TAG = "AccessLogRequestSummary"
    }

    /**
     * Scoped to the hosting activity, so the cylinder and key held here are the same instance that
     * other fragments of that activity see, including the verify step.
     */
    private val viewModel: AccessLogRequestViewModel by activityViewModels()

    override val stepTitleResourceId: Int = R.string.generic_summary

    override fun onResume() {
        super.onResume()
        logger.debug("onResume()")

        // Paired with unregisterListeners in onPause, so registration is active only between
        // resume and pause of this step.
        viewModel.registerListeners()
        disableSearch()
        BehaviourTracker.trackScreen(BEHAVIOUR_TRACKER_EVENT_NAME)
    }

    override fun onPause() {
        logger.debug("onPause()")

        // Unregistered before super.onPause(), mirroring registration after super.onResume().
        viewModel.unregisterListeners()

        super.onPause()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val cylinder = viewModel.cylinder
        cylinder.run {
            textView_fragmentAccessLogRequestSummary_cylinderMarking.text = marking
            textView_fragmentAccessLogRequestSummary_cylinderMarking.setTextColor(
                getColor(getMarkingColorResId())
            )
            textView_fragmentAccessLogRequestSummary_cylinderName.text = getDisplayName()
            textView_fragmentAccessLogRequestSummary_cylinderName.setTextColor(
                getColor(getNameColorResId())
            )
        }

        // Without an updater key, the key container and its "assigned" header are hidden instead
        // of filled, so no key fields are read.
        if (viewModel.hasUpdaterKey) {
            textView_fragmentAccessLogRequestSummary_updaterKeyMarking.text =
                viewModel.updaterKey.marking
            textView_fragmentAccessLogRequestSummary_updaterKeyMarking.setTextColor(
                getColor(
                    KeyUtil.getMarkingColorResId(viewModel.updaterKey)
                )
            )
            textView_fragmentAccessLogRequestSummaryfragment_keyToAssignName.text =
                KeyUtil.getDisplayName(viewModel.updaterKey)
            textView_fragmentAccessLogRequestSummaryfragment_keyToAssignName.setTextColor(
                getColor(
                    KeyUtil.getNameColorResId(viewModel.updaterKey)
                )
            )
            imageView_fragmentAccessLogRequestSummary_keyIcon.setDrawableColor(
                KeyUtil.getIconColorResId(viewModel.updaterKey)
            )
        } else {
            relativeLayoutfragment_fragmentAccessLogRequestSummary_updaterKeyContainer.gone()
            textView_fragmentAccessLogRequestSummary_infoHeaderAssigned.gone()
        }

        imageView_fragmentAccessLogRequestSummary_cylinderIcon.setDrawableColor(
            cylinder.getIconColorResId()
        )

        setUpLiveDataListeners()
        super.onViewCreated(view, savedInstanceState)
    }

    private fun setUpLiveDataListeners() {
        // Observing with viewLifecycleOwner ties the observer to this view: it is dropped when the
        // view is destroyed and added again when onViewCreated runs for a new view. View states
        // other than Error and Done are ignored.
        viewModel.viewStateLiveData.observe(
            viewLifecycleOwner,
            Observer { viewState ->
                when (viewState) {
                    is AccessLogRequestViewState.Error -> {
                        showFailureDialog(viewState.errorMessage)
                    }
                    is AccessLogRequestViewState.Done -> {
                        // The lambda given to showSuccessDialog sets RESULT_OK on the activity
                        // before advancing. wizardStepsHandler must be set by then, or the !!
                        // throws.
                        showSuccessDialog(viewState.successMessage) {
                            requireActivity().run {
                                setResult(Activity.RESULT_OK)
                            }
                            wizardStepsHandler!!.goToNextStep()
                        }
                    }
                }
            }
        )
    }

    /**
     * This does not advance the wizard itself; it only starts the request. The wizard moves on
     * from the Done branch in setUpLiveDataListeners.
     */
    override fun wantsToGoToNextStep() {
        logger.debug("wantsToGoToNextStep()")

        showProgressDialog()

        with(requireContext()) {
            val serviceIntent = Intent(this, CylindersIntentService::class.java).apply {
                action =
                    "CylindersIntentService.ACTION_REQUEST_AUDIT_TRAILS"
                putExtra(
                    "CylindersIntentService.ARGS_TASKLIST_CYLINDER_UUID",
                    viewModel.cylinder.uuid
                )
                // The key UUID extra is added only when it is non-null, so with no updater key the
                // service receives only the cylinder UUID.
                if (viewModel.updaterKeyUuid != null) {
                    putExtra("CylindersIntentService.EXTRA_KEY_UUID", viewModel.updaterKeyUuid)
                }
            }
            // startService returns at once; the outcome reaches this fragment later through
            // viewStateLiveData, not through a return value.
            startService(serviceIntent)
        }
    }
}
