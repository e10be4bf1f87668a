/*
 * Runs one wizard step where the user picks a single cylinder for an access-log request. Clicking
 * a list item stores its uuid in the activity-scoped view model, then asks the wizard to re-check
 * its Next button. Next is allowed only while the view model reports a cylinder. The list comes
 * from the view model's LiveData, which is refreshed on an IO coroutine on resume and on each
 * search change.
 */
package com.assaabloy.stg.cliq.go.android.main.cylinders.accesslogs.request

import android.os.Bundle
import android.view.View
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.assaabloy.stg.cliq.go.android.R
import com.assaabloy.stg.cliq.go.android.domain.CylinderDto
import com.assaabloy.stg.cliq.go.android.main.CylinderSingleSelectionListAdapter
import com.assaabloy.stg.cliq.go.android.main.analytics.BehaviourTracker
import com.assaabloy.stg.cliq.go.android.main.util.enableSearch
import com.assaabloy.stg.cliq.go.android.main.wizard.WizardStepFragment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

private const val BEHAVIOUR_TRACKER_EVENT_NAME = "Audit Trail :: Select Cylinder"

class AccessLogRequestSelectCylinderFragment :
    WizardStepFragment(
        TAG,
        R.layout.fragment_access_log_request_selected_cylinder
    ),
    CylinderSingleSelectionListAdapter.OnItemClickListener {

    companion object {
        const val TAG = "AccessLogRequestSelectC"
    }

    /**
     * activityViewModels scopes this view model to the host activity, so the chosen cylinder and
     * query outlive this fragment's view.
     */
    private val viewModel: AccessLogRequestViewModel by activityViewModels()

    private val adapter = CylinderSingleSelectionListAdapter(this)

    override val stepTitleResourceId: Int = R.string.request_audit_trail_select_cylinder_header

    override fun isStepReadyForNext(): Boolean {
        return viewModel.hasCylinder
    }

    override fun onItemClicked(cylinderDto: CylinderDto) {
        viewModel.cylinderUuid = cylinderDto.uuid
        // Recomputes Next right away so it reflects the new selection.
        wizardStepsHandler!!.refreshNextButton()
    }

    override fun onResume() {
        super.onResume()
        logger.debug("onResume()")
        lifecycleScope.launch(Dispatchers.IO) {
            viewModel.refreshCylinderSelection()
        }
        // This runs without waiting for the IO refresh launched above, so the button reflects the
        // current selection rather than the new list.
        wizardHandler?.wizardStepsHandler!!.refreshNextButton()

        BehaviourTracker.trackScreen(BEHAVIOUR_TRACKER_EVENT_NAME)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val rvCylinders = requireView()
            .findViewById<RecyclerView>(R.id.recyclerView_fragmentAccessLogRequestSelectedCylinder)
        rvCylinders.adapter = adapter
        // Restores the highlighted item when the view is recreated, for example after stepping
        // back to this screen.
        if (viewModel.hasCylinder) {
            adapter.selectedItemUUid = viewModel.cylinder.uuid
        }
        setUpLiveDataListeners()
        super.onViewCreated(view, savedInstanceState)
    }

    private fun setUpLiveDataListeners() {
        enableSearch { searchQuery ->
            viewModel.searchQuery = searchQuery
            // The query is stored before the refresh starts, so the refresh filters by the latest
            // text.
            lifecycleScope.launch(Dispatchers.IO) {
                viewModel.refreshCylinderSelection()
            }
        }

        viewModel.cylinderSelectionLiveData.observe(viewLifecycleOwner) {
            adapter.submitList(it.adapterItems)
            // Jump back to the top whenever the list contents change
            requireView().findViewById<RecyclerView>(R.id.recyclerView_fragmentAccessLogRequestSelectedCylinder)
                .scrollToPosition(0)
        }
    }
}
