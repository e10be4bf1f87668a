/*
 * Shows the keys available for hand-in as a wizard step and lets the user pick one. The view
 * model's keysAvailableForHandin LiveData feeds the adapter, and search input stores searchQuery
 * and reloads the list on the IO dispatcher. The adapter holds the selection. onResume restores it
 * from viewModel.keyToHandInUuid, and onSaveWizardState writes it back. Next is enabled only while
 * a non-empty UUID is selected.
 */
package com.assaabloy.stg.cliq.go.android.main.keys.handin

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
import com.assaabloy.stg.cliq.go.android.main.util.enableSearch
import com.assaabloy.stg.cliq.go.android.main.wizard.WizardStateHandler
import com.assaabloy.stg.cliq.go.android.main.wizard.WizardStepFragment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Screen name sent to BehaviourTracker on every resume.
 */
private const val BEHAVIOUR_TRACKER_EVENT_NAME = "Key Hand In :: Key Selection"

class KeyHandInSelectionFragment : WizardStepFragment(
    TAG, R.layout.fragment_handin_selectkey
), KeySingleSelectionListAdapter.OnItemClickedListener {
    private val adapter = KeySingleSelectionListAdapter(this)
    private val viewModel: KeyHandInViewModel by activityViewModels()
    override val stepTitleResourceId: Int get() = R.string.hand_in_header

    /**
     * Gate for the wizard's Next button: an empty selected UUID means no key has been chosen yet.
     */
    override fun isStepReadyForNext() = adapter.getSelectedItemUUid().isNotEmpty()

    override fun onItemClicked(keyDto: KeyDto) {
        // A click may change the selection that isStepReadyForNext reads, so the Next button is
        // refreshed each time.
        wizardHandler?.wizardStepsHandler!!.refreshNextButton()
    }

    override fun onPause() {
        logger.debug("onPause()")
        // Removes the listener registered under TAG in onResume, pairing registration with each
        // resume and pause.
        viewModel.unregisterKeyListener(TAG)
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        logger.debug("onResume()")
        // Restores the earlier choice before the listener and Next-button refresh, so returning to
        // this step keeps it.
        adapter.setSelectedItemUUid(viewModel.keyToHandInUuid)
        viewModel.registerKeyListener(TAG)
        wizardHandler?.wizardStepsHandler!!.refreshNextButton()
        BehaviourTracker.trackScreen(BEHAVIOUR_TRACKER_EVENT_NAME)
    }

    override fun onSaveWizardState(wizardStateHandler: WizardStateHandler) {
        // An empty selection never overwrites a UUID saved earlier.
        if (adapter.getSelectedItemUUid().isNotEmpty()) {
            viewModel.keyToHandInUuid = adapter.getSelectedItemUUid()
        }
    }

    companion object {
        const val TAG = "KeyHandInSelectionFragm"
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        requireView().findViewById<RecyclerView>(R.id.recyclerView_fragmentHandinSelectkey).adapter =
            adapter
        setupLiveDataListeners()
        // The initial load runs on IO, and its results arrive through the keysAvailableForHandin
        // observer.
        lifecycleScope.launch(Dispatchers.IO) {
            viewModel.refreshList()
        }
        super.onViewCreated(view, savedInstanceState)
    }

    private fun setupLiveDataListeners() {
        enableSearch(object : Observer<String> {
            override fun onChanged(s: String) {
                // Each query change is stored and followed by a fresh reload.
                viewModel.searchQuery = s
                lifecycleScope.launch(Dispatchers.IO) {
                    viewModel.refreshList()
                }
            }
        })

        viewModel.keysAvailableForHandin.observe(viewLifecycleOwner, object : Observer<KeyHandInViewModel.KeyHandInViewState> {
            override fun onChanged(viewState: KeyHandInViewModel.KeyHandInViewState) {
                adapter.submitList(viewState.adapterItems)
                // Returns to the top after every new list, so a filtered result starts at its
                // first item.
                requireView().findViewById<RecyclerView>(R.id.recyclerView_fragmentHandinSelectkey)
                    .scrollToPosition(0)
            }
        })
    }

}
