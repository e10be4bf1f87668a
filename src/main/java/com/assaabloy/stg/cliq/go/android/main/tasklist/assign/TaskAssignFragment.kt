/*
 * Lets the user pick one key from a searchable list and then starts a background service that
 * assigns tasks for the chosen cylinders to that key. The activity-scoped view model publishes
 * showing, empty, error and success states through LiveData; list states go into the adapter, and
 * the others open dialogs. Search text is written into the view model's query and triggers a
 * reload. View model listeners are registered in onResume and unregistered in onPause. On success
 * the activity result is set to OK and the wizard moves on.
 */
package com.assaabloy.stg.cliq.go.android.main.tasklist.assign

import android.app.Activity
import android.os.Bundle
import android.view.View
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.assaabloy.stg.cliq.go.android.R
import com.assaabloy.stg.cliq.go.android.domain.KeyDto
import com.assaabloy.stg.cliq.go.android.main.analytics.BehaviourTracker
import com.assaabloy.stg.cliq.go.android.main.keys.KeySingleSelectionListAdapter
import com.assaabloy.stg.cliq.go.android.main.tasklist.services.TaskListIntentServiceFactory
import com.assaabloy.stg.cliq.go.android.main.util.AdapterItem
import com.assaabloy.stg.cliq.go.android.main.util.enableSearch
import com.assaabloy.stg.cliq.go.android.main.util.showFailureDialog
import com.assaabloy.stg.cliq.go.android.main.util.showProgressDialog
import com.assaabloy.stg.cliq.go.android.main.util.showSuccessDialog
import com.assaabloy.stg.cliq.go.android.main.wizard.WizardStateHandler
import com.assaabloy.stg.cliq.go.android.main.wizard.WizardStepFragment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class TaskAssignFragment : WizardStepFragment(TAG, R.layout.fragment_tasklist_assign), KeySingleSelectionListAdapter.OnItemClickedListener {

    companion object {
        const val TAG = "TaskAssignFragment"
    }

    /**
     * A single-selection adapter whose selected UUID controls the Next button, is saved into the
     * wizard state and is sent in the assignment request.
     */
    private val adapter = KeySingleSelectionListAdapter(this)
    private val viewModel: TaskAssignViewModel by activityViewModels()
    override val stepTitleResourceId = R.string.block_key_select_programming_key_header

    private fun handleViewState(viewState: TaskAssignViewModel.TaskAssignFragmentViewState?) {
        when (viewState) {
            is TaskAssignViewModel.TaskAssignFragmentViewState.SHOWING -> setItemsAndScrollToTop(viewState.adapterItems)
            is TaskAssignViewModel.TaskAssignFragmentViewState.EMPTY -> setItemsAndScrollToTop(viewState.adapterItems)
            is TaskAssignViewModel.TaskAssignFragmentViewState.ERROR -> showFailureDialog(viewState.errorCode, true)
            is TaskAssignViewModel.TaskAssignFragmentViewState.SUCCESS -> showSuccessDialog(viewState.message) {
                // The OK result is set before advancing, so it is already in place if advancing
                // ends the activity.
                requireActivity().setResult(Activity.RESULT_OK)
                wizardStepsHandler!!.goToNextStep()
            }
            // A null comes from LiveData that holds no value yet, and is ignored.
            null -> {}
        }
    }

    private fun refreshRepositories() {
        // The context is null once the fragment is detached, and then no refresh is started.
        context?.startService(TaskListIntentServiceFactory.createActionTaskListUpdateReposIntent())
    }

    private fun setItemsAndScrollToTop(adapterItems: List<AdapterItem>?) {
        adapter.submitList(adapterItems)
        // Jumps back to the first row so that a newly filtered list does not open partway down.
        requireView().findViewById<RecyclerView>(R.id.recyclerView_fragmentTasklistAssign).scrollToPosition(0)
    }

    private fun setUpAdapter() {
        // Restores the key saved by onSaveWizardState, so the selection survives leaving and
        // returning to this step.
        if (viewModel.hasKeyToAssign) {
            adapter.setSelectedItemUUid(viewModel.keyToAssign)
        }
    }

    private fun setUpLiveDataListeners() {
        enableSearch(Observer {
            searchQuery ->
            viewModel.searchQuery = searchQuery

            // Each query change launches its own reload on the main thread, and earlier reloads
            // are not cancelled.
            lifecycleScope.launch(Dispatchers.Main) {
                viewModel.refreshList()
            }
        })

        viewModel.viewState.observe(viewLifecycleOwner, Observer { value ->
            handleViewState(value)
        })

        viewModel.actionState.observe(viewLifecycleOwner, Observer { actionState ->
            when (actionState) {
                is TaskAssignViewModel.ActionState.RefreshRepositories -> refreshRepositories()
            }
        })
    }

    private fun startTaskListIntentService() {
        // Sends the selected key UUID together with every cylinder UUID that the activity read
        // from its intent.
        context?.startService(TaskListIntentServiceFactory.createActionTaskListAssignKeyIntent(adapter.getSelectedItemUUid(), viewModel.selectedCylinderUuids))
    }

    override fun isStepReadyForNext() = adapter.hasSelectedKey()

    override fun onItemClicked(keyDto: KeyDto) {
        // A click can change whether a key is selected, so the Next button is re-evaluated through
        // isStepReadyForNext.
        wizardStepsHandler!!.refreshNextButton()
    }

    override fun onPause() {
        logger.debug("onPause()")
        // Listeners are dropped before super.onPause, which mirrors their registration after
        // super.onResume.
        viewModel.unregisterListeners()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        logger.debug("onResume()")
        viewModel.registerListerners()
        // Renders the latest state directly, so a stored ERROR or SUCCESS state opens its dialog
        // again on each resume.
        handleViewState(viewModel.viewState.value)
        wizardStepsHandler!!.refreshNextButton()
        BehaviourTracker.trackScreen("Task List :: Updater Key Selection")
    }

    override fun onSaveWizardState(wizardStateHandler: WizardStateHandler) {
        viewModel.keyToAssign = adapter.getSelectedItemUUid()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<RecyclerView>(R.id.recyclerView_fragmentTasklistAssign).adapter = adapter
        setUpAdapter()
        setUpLiveDataListeners()

        // Initial load. The result arrives through the viewState observer set up just above.
        lifecycleScope.launch(Dispatchers.Main) {
            viewModel.refreshList()
        }
    }

    override fun wantsToGoToNextStep() {
        logger.debug("wantsToGoToNextStep()")

        // isStepReadyForNext gates the Next button on the same check, so the else branch throws
        // only if that gate is bypassed.
        if (adapter.hasSelectedKey()) {
            showProgressDialog()

            startTaskListIntentService()
        } else {
            throw IllegalStateException("The task(s) must be assigned to a key!")
        }
    }
}
