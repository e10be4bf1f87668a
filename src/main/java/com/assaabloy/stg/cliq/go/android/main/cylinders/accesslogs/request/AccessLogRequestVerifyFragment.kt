/*
 * Shows the verify step of the access-log request wizard, displaying the cylinder from the
 * activity-scoped view model. The cylinder's marking and display name appear in their own colors,
 * and a cylinder icon is tinted with the cylinder's icon color. The fragment does not override
 * step navigation. Each time it resumes, it records a screen view and disables search.
 */
package com.assaabloy.stg.cliq.go.android.main.cylinders.accesslogs.request

import android.os.Bundle
import android.view.View
import androidx.fragment.app.activityViewModels
import com.assaabloy.stg.cliq.go.android.R
import com.assaabloy.stg.cliq.go.android.main.analytics.BehaviourTracker
import com.assaabloy.stg.cliq.go.android.main.util.disableSearch
import com.assaabloy.stg.cliq.go.android.main.util.getColor
import com.assaabloy.stg.cliq.go.android.main.util.getDisplayName
import com.assaabloy.stg.cliq.go.android.main.util.getIconColorResId
import com.assaabloy.stg.cliq.go.android.main.util.getMarkingColorResId
import com.assaabloy.stg.cliq.go.android.main.util.getNameColorResId
import com.assaabloy.stg.cliq.go.android.main.util.setDrawableColor
import com.assaabloy.stg.cliq.go.android.main.wizard.WizardStepFragment
import kotlinx.android.synthetic.main.fragment_access_log_request_verify_cylinder.*

private const val BEHAVIOUR_TRACKER_EVENT_NAME = "Audit Trail :: Request Access Log"

class AccessLogRequestVerifyFragment : WizardStepFragment(
    TAG,
    R.layout.fragment_access_log_request_verify_cylinder
) {

    companion object {
        const val TAG = "AccessLogRequestVerifyF"
    }

    /**
     * This is the same activity-scoped instance that the summary step reads, so both steps show
     * the same cylinder.
     */
    private val viewModel: AccessLogRequestViewModel by activityViewModels()

    override val stepTitleResourceId = R.string.request_audit_trail_header

    override fun onResume() {
        super.onResume()

        BehaviourTracker.trackScreen(BEHAVIOUR_TRACKER_EVENT_NAME)
        disableSearch()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Views named for a key to assign and for an updater key are filled here with the
        // cylinder's data.
        viewModel.cylinder.let { cylinder ->
            textView_fragmentAccessLogRequestVerifyCylinder_keyToAssignMarking.text = cylinder.marking
            textView_fragmentAccessLogRequestVerifyCylinder_keyToAssignMarking.setTextColor(
                getColor(cylinder.getMarkingColorResId())
            )
            textView_fragmentAccessLogRequestVerifyCylinder_keyToAssignName.text = cylinder.getDisplayName()
            textView_fragmentAccessLogRequestVerifyCylinder_keyToAssignName.setTextColor(
                getColor(cylinder.getNameColorResId())
            )
            // The cylinder drawable is set first, and the next call tints it with the cylinder's
            // icon color.
            imageView_fragmentAccessLogRequestVerifyCylinder_updaterKeyIcon.setImageResource(
                R.drawable.ic_cylinder
            )
            imageView_fragmentAccessLogRequestVerifyCylinder_updaterKeyIcon.setDrawableColor(
                cylinder.getIconColorResId()
            )
        }

        // super.onViewCreated runs only after all views are filled, in the same order as the
        // summary step.
        super.onViewCreated(view, savedInstanceState)
    }
}
