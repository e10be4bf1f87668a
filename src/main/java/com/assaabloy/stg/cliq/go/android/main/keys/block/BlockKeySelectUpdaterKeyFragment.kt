/*
 * Wizard step where the user picks a single key, whose UUID is then stored in the activity-scoped
 * BlockKeyViewModel that the wizard's other steps share. The key list is refreshed on an IO
 * coroutine. The result arrives through selectUpdaterKeyViewState, which replaces the adapter
 * contents. A search query updates the view model's query and triggers the same refresh. The
 * chosen key is written back only in onSaveWizardState. The step asks to be skipped when the
 * calculator finds no affected cylinders for the key being blocked.
 */
package com.assaabloy.stg.cliq.go.android.main.keys.block

import android.os.Bundle
import android.view.View
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.ViewModel
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.assaabloy.stg.cliq.go.android.R
import com.assaabloy.stg.cliq.go.android.domain.KeyDto
import com.assaabloy.stg.cliq.go.android.main.analytics.BehaviourTracker
import com.assaabloy.stg.cliq.go.android.main.keys.KeySingleSelectionListAdapter
import com.assaabloy.stg.cliq.go.android.main.util.AffectedCylindersCalculator
import com.assaabloy.stg.cliq.go.android.main.util.enableSearch
import com.assaabloy.stg.cliq.go.android.main.util.showFailureDialog
import com.assaabloy.stg.cliq.go.android.main.wizard.WizardStateHandler
import com.assaabloy.stg.cliq.go.android.main.wizard.WizardStepFragment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

private const val BEHAVIOUR_TRACKER_EVENT_NAME = "Key Blocking :: Key Selection"

class BlockKeySelectUpdaterKeyFragment : WizardStepFragment(
    TAG,
    R.layout.fragment_block_assign_key
), KeySingleSelectionListAdapter.OnItemClickedListener {

    /**
     * Always true, so the user may skip this step manually.
     */
    private val isManualSkipStepAllowed: Boolean = true
    override val stepTitleResourceId: Int = R.string.block_key_select_programming_key_header

    private val adapter = KeySingleSelectionListAdapter(this)
    private val viewModel: BlockKeyViewModel by activityViewModels()


    override fun isManualSkipStepAllowed() = isManualSkipStepAllowed

    /**
     * Next is allowed only once the adapter holds a selection; onItemClicked and onResume call
     * refreshNextButton so the wizard re-checks this.
     */
    override fun isStepReadyForNext(): Boolean {
        return adapter.hasSelectedKey()
    }

    /**
     * The argument is cast to BlockKeyViewModel with an unchecked cast, so null or another type
     * throws; the result is true when blocking keyToBlock affects no cylinders.
     */
    override fun shouldAutoSkipStep(viewModel: ViewModel?): Boolean {
        val calculator = AffectedCylindersCalculator()
        return !calculator.isAnyAffectedCylindersForBlocking((viewModel as BlockKeyViewModel).keyToBlock)
    }

    override fun onItemClicked(keyDto: KeyDto) {
        wizardStepsHandler!!.refreshNextButton()
    }

    override fun onPause() {
        logger.debug("onPause()")
        // Pairs with the registration under the same TAG in onResume.
        viewModel.unregisterListeners(TAG)
        super.onPause()
    }

    override fun onResume() {
        super.onResume()

        logger.debug("onResume()")

        viewModel.registerListeners(TAG)
        wizardStepsHandler!!.refreshNextButton()

        BehaviourTracker.trackScreen(BEHAVIOUR_TRACKER_EVENT_NAME)
    }

    /**
     * With no selection, any updater key UUID already in the view model is left unchanged.
     */
    override fun onSaveWizardState(wizardStateHandler: WizardStateHandler) {
        if (adapter.hasSelectedKey()) {
            viewModel.setUpdaterKeyUuid(adapter.getSelectedItemUUid())
        }
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        val recyclerView =
            requireView().findViewById<RecyclerView>(R.id.recyclerView_fragmentBlockAssignKey)
        recyclerView.adapter = adapter

        // Restores an earlier choice before the list loads, so the adapter can mark it once items
        // arrive.
        if (viewModel.hasUpdaterKey) {
            adapter.setSelectedItemUUid(viewModel.updaterKeyUuid)
        }

        // The refresh runs off the main thread; its result comes back through the LiveData
        // observed in setUpLiveDataListerners.
        lifecycleScope.launch(Dispatchers.IO) {
            viewModel.refreshUpdaterKeyList()
        }

        setUpLiveDataListerners()
        super.onViewCreated(view, savedInstanceState)
    }

    private fun setUpLiveDataListerners() {

        enableSearch {
            viewModel.searchQuery = it

            lifecycleScope.launch(Dispatchers.IO) {
                viewModel.refreshUpdaterKeyList()
            }
        }

        viewModel.selectUpdaterKeyViewState.observe(viewLifecycleOwner, {
            adapter.submitList(it.adapterItems)
            // Every new list scrolls back to the top, so fresh search results start at their first
            // match.
            requireView().findViewById<RecyclerView>(R.id.recyclerView_fragmentBlockAssignKey)
                .scrollToPosition(0)
        })

        viewModel.dialogState.observe(viewLifecycleOwner, { handleDialogState(it) })
    }

    private fun handleDialogState(dialogState: BlockKeyViewModel.DialogState) {

        when (dialogState) {
            is BlockKeyViewModel.DialogState.Error -> {
                showFailureDialog(dialogState.errorCode)
            }
            else -> {
                // Only errors are shown on this step
            }
        }
    }

    companion object {
        /**
         * Identifies this step to the wizard and keys the view model's listener registration.
         */
        const val TAG = "BlockKeySelectUpdaterKe"
    }
}
