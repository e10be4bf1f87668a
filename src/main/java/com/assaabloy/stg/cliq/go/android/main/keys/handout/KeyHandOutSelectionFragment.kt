/*
 * A wizard step that lets the user pick one key to hand out from a searchable list. The fragment
 * shares KeyHandOutViewModel with its activity, so the chosen key and search query outlive this
 * view. Key-selection LiveData from the view model feeds a single-selection adapter, and the view
 * model rebuilds that state when the view is created and on each search change. Clicking a key
 * stores it and re-checks the Next button, which is gated on viewModel.hasKey.
 */
package com.assaabloy.stg.cliq.go.android.main.keys.handout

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
import com.assaabloy.stg.cliq.go.android.main.wizard.WizardStepFragment
import kotlinx.android.synthetic.main.fragment_handout_selectkey.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

private const val BEHAVIOUR_TRACKER_EVENT_NAME = "Key Hand Out :: Key Selection"

class KeyHandOutSelectionFragment : WizardStepFragment(TAG, R.layout.fragment_handout_selectkey),
        KeySingleSelectionListAdapter.OnItemClickedListener {

    companion object {
        const val TAG = "KeyHandOutSelectionFrag"
    }

    override val stepTitleResourceId: Int = R.string.hand_out_header

    private val adapter = KeySingleSelectionListAdapter(this)

    internal val viewModel: KeyHandOutViewModel by activityViewModels()

    private fun setUpLiveDataListeners() {
        viewModel.keySelectionLiveData.observe(viewLifecycleOwner, Observer {
            adapter.submitList(it.adapterItems)
            // Each new list jumps back to the top, so a narrowed search shows its first match.
            recyclerView_fragmentHandoutSelectKey.scrollToPosition(0)
        })

        enableSearch(Observer { searchQuery ->
            viewModel.searchQuery = searchQuery
            lifecycleScope.launch(Dispatchers.Main) {
                viewModel.refreshKeySelectionViewState()
            }
        })
    }

    override fun isStepReadyForNext(): Boolean {
        return viewModel.hasKey
    }

    override fun onItemClicked(keyDto: KeyDto) {
        viewModel.keyToHandOut = keyDto
        // Re-evaluates isStepReadyForNext so Next becomes available as soon as a key is chosen.
        wizardStepsHandler!!.refreshNextButton()
    }

    override fun onPause() {
        super.onPause()
        logger.debug("onPause()")
        // Paired with registerDeviceListener in onResume, so the listener is active only while
        // this step is resumed.
        viewModel.unregisterDeviceListener()
    }

    override fun onResume() {
        super.onResume()
        logger.debug("onResume()")
        wizardHandler?.wizardStepsHandler!!.refreshNextButton()
        viewModel.registerDeviceListener()
        BehaviourTracker.trackScreen(BEHAVIOUR_TRACKER_EVENT_NAME)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        recyclerView_fragmentHandoutSelectKey.adapter = adapter

        // Restores the highlight when returning to this step; the hasKey check keeps keyToHandOut
        // from being read before a key was picked.
        if (viewModel.hasKey) {
            adapter.setSelectedItemUUid(viewModel.keyToHandOut.uuid)
        }

        setUpLiveDataListeners()
        lifecycleScope.launch(Dispatchers.Main) {
            viewModel.refreshKeySelectionViewState()
        }

        super.onViewCreated(view, savedInstanceState)
    }
}
