/*
 * A wizard step where the user picks the key that will carry an access log request to a cylinder.
 * It shares AccessLogRequestViewModel with the hosting activity and the other steps. onViewCreated
 * binds the adapter, starts observing the key list and preselects a key. onResume registers view
 * model listeners and reloads the keys on the IO dispatcher, and the results come back through
 * LiveData. A click stores the chosen key's UUID and re-evaluates the Next button. When the
 * cylinder is already assigned, the step is skipped and the assigned key is used.
 */
package com.assaabloy.stg.cliq.go.android.main.cylinders.accesslogs.request

import android.os.Bundle
import android.view.View

import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView

import com.assaabloy.stg.cliq.go.android.R
import com.assaabloy.stg.cliq.go.android.domain.KeyDto
import com.assaabloy.stg.cliq.go.android.main.analytics.BehaviourTracker
import com.assaabloy.stg.cliq.go.android.main.keys.KeySingleSelectionListAdapter
import com.assaabloy.stg.cliq.go.android.main.util.enableSearch
import com.assaabloy.stg.cliq.go.android.main.wizard.WizardStepFragment

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

private const val BEHAVIOUR_TRACKER_EVENT_NAME = "Access Log Request :: Updater Key Selection"

class AccessLogRequestAssignKeyFragment :
    WizardStepFragment(TAG, R.layout.fragment_access_log_request_assign_key),
    KeySingleSelectionListAdapter.OnItemClickedListener {

    companion object {
        const val TAG = "AccessLogRequestAssignK"
    }

    override val stepTitleResourceId: Int = R.string.request_audit_trail_select_programming_key_header

    override fun isManualSkipStepAllowed(): Boolean = true

    /**
     * Scoped to the activity, so the updaterKeyUuid written here is the same value that later
     * wizard steps read.
     */
    private val viewModel: AccessLogRequestViewModel by activityViewModels()

    private val adapter = KeySingleSelectionListAdapter(this)

    private fun setUpLiveDataListeners() {
        // Each change to the search query stores the query and reloads the list off the main
        // thread; the filtered items arrive through updaterKeySelectionLiveData below.
        enableSearch(Observer {
            viewModel.searchQuery = it
            lifecycleScope.launch(Dispatchers.IO) { viewModel.refreshKeySelection() }
        })
        viewModel.updaterKeySelectionLiveData
            .observe(viewLifecycleOwner, Observer { viewState ->
                adapter.submitList(viewState.adapterItems)

                // Every new list jumps back to the top, so a narrowed search result is not shown
                // partway down.
                requireView().findViewById<RecyclerView>(R.id.recyclerView_fragmentAccessLogRequestAssignKey).scrollToPosition(0)
            })
    }

    /**
     * Next stays disabled until the view model reports that a key has been chosen or assigned.
     */
    override fun isStepReadyForNext(): Boolean {
        return viewModel.hasUpdaterKey
    }

    override fun onItemClicked(keyDto: KeyDto) {
        viewModel.updaterKeyUuid = keyDto.uuid
        // Asks the wizard to query isStepReadyForNext again so that Next becomes enabled right
        // after the selection; the !! throws if no handler is attached.
        wizardStepsHandler!!.refreshNextButton()
    }

    override fun onPause() {
        super.onPause()
        // Pairs with registerListeners in onResume, so listeners are active only while this step
        // is visible.
        viewModel.unregisterListeners()
    }

    override fun onResume() {
        super.onResume()

        logger.debug("onResume()")
        viewModel.registerListeners()

        // The result is not returned here; it reaches the adapter through the observer that
        // onViewCreated set up.
        lifecycleScope.launch(Dispatchers.IO) {
            viewModel.refreshKeySelection()
        }

        wizardStepsHandler!!.refreshNextButton()
        BehaviourTracker.trackScreen(BEHAVIOUR_TRACKER_EVENT_NAME)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        requireView().findViewById<RecyclerView>(R.id.recyclerView_fragmentAccessLogRequestAssignKey).adapter = adapter

        setUpLiveDataListeners()

        // The cylinder's assigned key takes precedence over any key the user picked earlier, for
        // example after returning to this step.
        if (viewModel.cylinder.isAssigned) {
            adapter.setSelectedItemUUid(viewModel.cylinder.assignedToKeyUuid)
        } else if (viewModel.hasUpdaterKey) {
            adapter.setSelectedItemUUid(viewModel.updaterKeyUuid)
        }

        super.onViewCreated(view, savedInstanceState)
    }

    /**
     * Skips when the cylinder is assigned, and as a side effect copies the assigned key into the
     * view model so later steps still have a key. The cast throws if any other view model or null
     * is passed.
     */
    override fun shouldAutoSkipStep(viewModel: ViewModel?): Boolean {
        val accessLogRequestViewModel = (viewModel as AccessLogRequestViewModel)
        val cylinder = accessLogRequestViewModel.cylinder

        if (cylinder.isAssigned) {
            accessLogRequestViewModel.updaterKeyUuid = cylinder.assignedToKeyUuid
        }

        return cylinder.isAssigned
    }
}
