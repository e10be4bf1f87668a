/*
 * Shows the first key-blocking step, a searchable single-selection list of keys that can be
 * blocked. The chosen key's UUID goes into the BlockKeyViewModel shared with the activity, so
 * later steps read the same key. Each selection or resume re-evaluates the wizard's Next button,
 * which is enabled only once the adapter holds a selection. View-model listeners are registered on
 * resume and removed on pause under this fragment's TAG. List contents and error dialogs arrive
 * through LiveData observed for the view's lifetime.
 */
package com.assaabloy.stg.cliq.go.android.main.keys.block

import android.os.Bundle
import android.view.View
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import com.assaabloy.stg.cliq.go.android.R
import com.assaabloy.stg.cliq.go.android.domain.KeyDto
import com.assaabloy.stg.cliq.go.android.main.analytics.BehaviourTracker
import com.assaabloy.stg.cliq.go.android.main.keys.KeySingleSelectionListAdapter
import com.assaabloy.stg.cliq.go.android.main.util.enableSearch
import com.assaabloy.stg.cliq.go.android.main.util.showFailureDialog
import com.assaabloy.stg.cliq.go.android.main.wizard.WizardStepFragment
import kotlinx.android.synthetic.main.fragment_block_selected_key.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Sent to BehaviourTracker on every resume.
 */
private const val BEHAVIOUR_TRACKER_EVENT_NAME = "Key Blocking :: Updater Key Selection"

class BlockKeySelectBlockedKeyFragment :
    WizardStepFragment(TAG, R.layout.fragment_block_selected_key),
    KeySingleSelectionListAdapter.OnItemClickedListener {
    companion object {
        const val TAG = "BlockKeySelectBlockedKe"
    }

    override val stepTitleResourceId: Int
        get() = R.string.block_key_select_key_header
    override fun isStepReadyForNext(): Boolean =
        adapter.hasSelectedKey()
    override fun onItemClicked(keyDto: KeyDto) {
        // Next is re-checked right away, so it becomes enabled as soon as a row is clicked.
        viewModel.setKeyToBlockUuid(keyDto.uuid)
        wizardStepsHandler!!.refreshNextButton()
    }
    private val adapter = KeySingleSelectionListAdapter(this)
    private val viewModel: BlockKeyViewModel by activityViewModels()

    private fun setUpLiveDataListerners() {
        enableSearch(Observer { query ->
            viewModel.searchQuery = query
            // Each query change stores the query first and then reloads on the main dispatcher, so
            // the refresh reads the new query. Results come back through
            // possibleKeysToBlockLiveData, not from this call.
            lifecycleScope.launch(Dispatchers.Main) {
                viewModel.refreshPossibleKeysToBlock()
            }
        })
        viewModel.possibleKeysToBlockLiveData.observe(viewLifecycleOwner, { viewState ->
            adapter.submitList(viewState.adapterItems)
            // Every new list snaps the view back to its top, so a filtered result never opens
            // scrolled past its first matches.
            recyclerView_fragmentBlockSelectedKey.scrollToPosition(0)
        })
        viewModel.dialogState.observe(viewLifecycleOwner, { viewState ->
            if (viewState is BlockKeyViewModel.DialogState.Error)
                // Only Error dialog states are acted on; every other state is ignored here.
                showFailureDialog(viewState.errorCode)
        })
    }

    override fun onPause() {
        logger.debug("onPause()")
        viewModel.unregisterListeners(TAG)
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        logger.debug("onResume()")
        viewModel.registerListeners(TAG)
        BehaviourTracker.trackScreen(BEHAVIOUR_TRACKER_EVENT_NAME)

        // Returning to this step with a key already chosen restores the highlighted row, so Next
        // is enabled again without a new click.
        if (viewModel.hasKeyToBlock) adapter.setSelectedItemUUid(viewModel.keyToBlockUuid)
        wizardStepsHandler!!.refreshNextButton()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        recyclerView_fragmentBlockSelectedKey.adapter = adapter
        // Loads the list once with whatever query the view model already holds, before any search
        // input arrives.
        lifecycleScope.launch(Dispatchers.Main) {
            viewModel.refreshPossibleKeysToBlock()
        }
        setUpLiveDataListerners()
        super.onViewCreated(view, savedInstanceState)
    }
}
