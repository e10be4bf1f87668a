/*
 * Wizard step in which the user picks the cylinders the handed-out key may open, using a
 * multiple-selection list. The selection is held in the activity-scoped KeyHandOutViewModel. It is
 * copied into the adapter when the view is created and written back when the wizard saves its
 * state. The list contents come from the view model's LiveData, which is refreshed when the view
 * is created and on each search change. Each update replaces the list and scrolls it back to the
 * top.
 */
package com.assaabloy.stg.cliq.go.android.main.keys.handout

import android.os.Bundle
import android.view.View

import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView

import com.assaabloy.stg.cliq.go.android.R
import com.assaabloy.stg.cliq.go.android.main.analytics.BehaviourTracker
import com.assaabloy.stg.cliq.go.android.main.cylinders.CylinderMultipleSelectionListAdapter
import com.assaabloy.stg.cliq.go.android.main.util.enableSearch
import com.assaabloy.stg.cliq.go.android.main.wizard.WizardStateHandler
import com.assaabloy.stg.cliq.go.android.main.wizard.WizardStepFragment

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class KeyHandOutCylinderAccessSelectionFragment :
    WizardStepFragment(TAG, R.layout.fragment_handout_access),
    CylinderMultipleSelectionListAdapter.OnItemClickListener {

    private val viewModel : KeyHandOutViewModel by activityViewModels()

    private val adapter = CylinderMultipleSelectionListAdapter(this)

    override val stepTitleResourceId = R.string.generic_access


    /**
     * Each tap can change whether the step may advance, so the wizard re-checks its Next button.
     * This throws if no wizard handler is attached.
     */
    override fun onItemClicked() {
        wizardStepsHandler!!.refreshNextButton()
    }

    override fun onSaveWizardState(wizardStateHandler: WizardStateHandler) {
        viewModel.cylinderUuids = adapter.selectedItemsUUid
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Restores the earlier selection from the shared view model as a separate mutable copy. If
        // cylinderUuids is null at this point, the call throws.
        adapter.selectedItemsUUid = viewModel.cylinderUuids!!.toMutableList()

        val cylindersRecyclerView =
            requireView().findViewById<RecyclerView>(R.id.recyclerview_fragmentHandoutAccess)
        cylindersRecyclerView.adapter = adapter

        setUpLiveDataListeners()

        lifecycleScope.launch(Dispatchers.Main) {
            viewModel.refreshCylinderAccessSelectionLiveData()
        }

        super.onViewCreated(view, savedInstanceState)
    }

    private fun setUpLiveDataListeners() {
        viewModel.cylinderAccessSelectionLiveData
            .observe(
                viewLifecycleOwner,
                {
                    adapter.submitList(it.adapterItems)
                    requireView().findViewById<RecyclerView>(R.id.recyclerview_fragmentHandoutAccess).scrollToPosition(0)
                })
        // Each search text is stored as the view model query and triggers a new refresh. The
        // refreshed list arrives through the observer above.
        enableSearch { text ->
            viewModel.searchQuery = text
            lifecycleScope.launch(Dispatchers.Main) {
                viewModel.refreshCylinderAccessSelectionLiveData()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        BehaviourTracker.trackScreen(
            "Key Hand Out :: Cylinder Access Setup"
        )
    }

    companion object {
        const val TAG = "KeyHandOutCylinderAcces"
    }
}
