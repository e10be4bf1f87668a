/*
 * Shows tasks in a RecyclerView backed by a view model shared with the host activity. Loading
 * starts when the view is created, and again whenever the search query changes. Each resume asks a
 * background service to update the repositories. New view states replace the adapter's items, and
 * dialog states show success or failure dialogs. Ticked cylinder UUIDs enable the positive button,
 * which opens TaskAssignActivity with them and then clears the selection. The view model's event
 * bus is registered only between onResume and onPause.
 */
package com.assaabloy.stg.cliq.go.android.main.tasklist

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import app.platform.CollectionUtils
import com.assaabloy.stg.cliq.go.android.R
import com.assaabloy.stg.cliq.go.android.domain.log.Logger
import com.assaabloy.stg.cliq.go.android.main.analytics.BehaviourTracker
import com.assaabloy.stg.cliq.go.android.main.tasklist.assign.TaskAssignActivity
import com.assaabloy.stg.cliq.go.android.main.tasklist.services.TaskListIntentServiceFactory
import com.assaabloy.stg.cliq.go.android.main.util.enableSearch
import com.assaabloy.stg.cliq.go.android.main.util.showFailureDialog
import com.assaabloy.stg.cliq.go.android.main.util.showSuccessDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

public open class TaskListFragment : Fragment(R.layout.fragment_tasklist) {

    private val logger = Logger(this, TaskListFragment.TAG)
    val taskListAdapter = com.assaabloy.stg.cliq.go.android.main.tasklist.TaskRecyclerViewAdapter()
    /**
     * Scoped to the host activity, so the fragment and activity share one instance and its state
     * outlives fragment re-creation.
     */
    internal val viewModel: com.assaabloy.stg.cliq.go.android.main.tasklist.TaskListViewModel by activityViewModels()

    companion object {
        const val TAG = "TaskListFragment"
    }

    //region: Callbacks

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        logger.debug(String.format("onCreate(savedInstanceState=[%s])", savedInstanceState))

        setHasOptionsMenu(true)
    }

    override fun onPause() {
        logger.debug("onPause()")

        // Paired with the registration in onResume, so the view model gets bus events only while
        // the fragment is resumed.
        viewModel.unregisterEventBus()

        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        logger.debug("onResume()")

        viewModel.registerEventBus()
        refreshRepositories()
        BehaviourTracker.trackScreen("Task List")
        setUpPositiveButton()
        // Rebinds every row so checkboxes match the selection, which the positive button clears
        // after launching the assign screen.
        taskListAdapter.notifyDataSetChanged()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val recyclerView: RecyclerView = requireView().findViewById(R.id.recyclerView_fragmentTasklist)
        recyclerView.adapter = taskListAdapter

        setUpAdapter()
        setUpLiveDataListeners()

        // Runs in the fragment's lifecycleScope on the main thread, so an unfinished load is
        // cancelled when the fragment is destroyed.
        lifecycleScope.launch(Dispatchers.Main) {
            viewModel.refreshTaskListItems()
        }
    }

    //endregion

    //region: Private methods

    internal fun refreshRepositories() {
        // If the fragment is detached, context is null and no update service is started.
        context?.let {
            it.startService(TaskListIntentServiceFactory.createActionTaskListUpdateReposIntent())
        }
    }

    private fun setUpAdapter() {
        // After each checkbox change, the positive button is enabled only when at least one
        // cylinder UUID is selected.
        taskListAdapter.checkedChangedListener = { selection ->
            requireView().findViewById<Button>(R.id.button_buttonbarPositiveNegative_positive)
                .isEnabled = taskListAdapter.selectedCylinderUuidsToAssign.isNotEmpty()
        }
    }

    private fun setUpLiveDataListeners() {
        // Each query is stored on the view model before reloading, so the refresh filters by the
        // newest text.
        enableSearch { searchQuery ->
            viewModel.searchQuery = searchQuery
            lifecycleScope.launch(Dispatchers.Main) {
                viewModel.refreshTaskListItems()
            }
        }

        viewModel.dialogState.observe(viewLifecycleOwner) { state ->
            when (state) {
                is com.assaabloy.stg.cliq.go.android.main.tasklist.TaskListViewModel.DialogState.Success -> {
                    // Dismissing the success dialog pops the back stack, while the repository
                    // refresh starts at once.
                    this.showSuccessDialog(state.message) { parentFragmentManager.popBackStack() }
                    refreshRepositories()
                }
                is com.assaabloy.stg.cliq.go.android.main.tasklist.TaskListViewModel.DialogState.Error -> this.showFailureDialog(
                    state.errorCode,
                    true
                )
            }
        }

        // Each new state replaces all adapter items and scrolls back to the first row.
        viewModel.viewState.observe(viewLifecycleOwner) { state ->
            taskListAdapter.taskListItems = state.adapterItems

            requireView().findViewById<RecyclerView>(R.id.recyclerView_fragmentTasklist).scrollToPosition(0)
        }
    }

    private fun setUpPositiveButton() {
        requireView().findViewById<Button>(R.id.button_buttonbarPositiveNegative_positive).apply {
            setText(R.string.action_task_assign_selection)
            // Checked again on each resume, because the selection may have been cleared while the
            // fragment was paused.
            isEnabled = taskListAdapter.selectedCylinderUuidsToAssign.isNotEmpty()
            setOnClickListener {
                logger.debug(String.format("onClick(view=[%s])", view))

                startTaskAssignActivity()
                // Cleared after the intent is built and started, so the next visit begins with
                // nothing selected.
                taskListAdapter.selectedCylinderUuidsToAssign.clear()
            }
        }
    }

    private fun startTaskAssignActivity() {
        val intent = Intent(requireContext(), TaskAssignActivity::class.java)
        // Sends the current selection as a string ArrayList extra under the
        // TaskAssignActivity.ARG_CYLINDER_UUIDS key.
        intent.putStringArrayListExtra("TaskAssignActivity.ARG_CYLINDER_UUIDS", CollectionUtils.asArrayList(taskListAdapter.selectedCylinderUuidsToAssign))
        startActivity(intent)
    }

}
