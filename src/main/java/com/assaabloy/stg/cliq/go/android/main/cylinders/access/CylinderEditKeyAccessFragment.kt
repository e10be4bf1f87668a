/*
 * Lets the user choose which keys have access to one cylinder. The cylinder uuid arrives in the
 * fragment arguments and is handed to the view model, and the adapter edits its own mutable copy
 * of the view model's checked ids. Resume, the search box and the show-only-selected switch all go
 * through asyncRefreshAdapterItems; the view-state observer then submits the new items and
 * rebuilds the menu. Select all and deselect all change only the uuids currently showing. Save
 * sends the selected set to a key service by intent, and the dialog-state observer reports the
 * result, finishing the activity with RESULT_OK on success.
 */
package com.assaabloy.stg.cliq.go.android.main.cylinders.access

import android.app.Activity
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.assaabloy.stg.cliq.go.android.R
import com.assaabloy.stg.cliq.go.android.domain.log.Logger
import com.assaabloy.stg.cliq.go.android.main.analytics.BehaviourTracker
import com.assaabloy.stg.cliq.go.android.main.keys.services.KeyIntentServiceIntentFactory
import com.assaabloy.stg.cliq.go.android.main.util.enableSearch
import com.assaabloy.stg.cliq.go.android.main.util.showFailureDialog
import com.assaabloy.stg.cliq.go.android.main.util.showProgressDialog
import com.assaabloy.stg.cliq.go.android.main.util.showSuccessDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class CylinderEditKeyAccessFragment : Fragment(R.layout.fragment_cylinder_key_access) {
    companion object {

        const val TAG = "CylinderEditKeyAccessFr"

        const val ARG_CYLINDER_UUID = "CylinderEditKeyAccessFragment.ARG_CYLINDER_UUID"

        /**
         * Build the fragment only through this method: onCreate calls requireArguments and the
         * `!!` operator on the uuid, so a fragment made without this argument throws.
         */
        fun newInstance(cylinderUuid: String) = CylinderEditKeyAccessFragment().apply {
            arguments = Bundle().apply {
                putString(ARG_CYLINDER_UUID, cylinderUuid)
            }
        }
    }

    private val logger = Logger(this, TAG)
    private val viewModel: CylinderEditKeyAccessViewModel by viewModels()

    /**
     * Created on first use, which is after onCreate has set up the view model. toMutableSet gives
     * the adapter a separate set, so toggling keys never changes checkedIds, the baseline that
     * refreshSaveButton compares against. The trailing lambda is passed to the adapter so it can
     * re-evaluate the save button.
     */
    private val adapter by lazy {
        CylinderEditKeyAccessAdapter(
            viewModel.cylinderDto,
            viewModel.checkedIds.toMutableSet(),
        ) {
            refreshSaveButton()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        logger.debug("onCreate(savedInstanceState=[${savedInstanceState}])")

        // This must be set here, before onResume refreshes the items or save reads it.
        viewModel.cylinderUuid = requireArguments().getString(ARG_CYLINDER_UUID)!!

        setHasOptionsMenu(true)
    }

    override fun onResume() {
        super.onResume()
        logger.debug("onResume()")

        // Registered here and unregistered in onPause, so the view model's listeners run only
        // while the screen is resumed.
        viewModel.registerListeners()
        BehaviourTracker.trackScreen("Cylinder Details :: Key Access Edit")

        asyncRefreshAdapterItems()
    }

    override fun onPause() {
        super.onPause()
        logger.debug("onPause()")
        viewModel.unregisterListeners()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        logger.debug("onCreateOptionsMenu(menu=[${menu}], inflater=[${inflater}])")

        // The menu is cleared first so that repeated calls do not stack duplicate items.
        menu.clear()
        inflater.inflate(R.menu.cylinder_edit_access_actions, menu)
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        logger.debug("onPrepareOptionsMenu(menu=[${menu}])")

        // Example: showing {a,b} with selected {a,c} enables select all, because b is not yet
        // selected, and enables deselect all, because a is showing and selected. Any other state
        // leaves both items unchanged.
        when (viewModel.cylinderEditKeyAccessViewState.value) {
            is CylinderEditKeyAccessViewModel.CylinderEditKeyAccessViewState.Showing -> {
                menu.findItem(R.id.action_select_all).isEnabled =
                    !adapter.selectedItemsUuid.containsAll(viewModel.getCurrentlyShowingUuids())
                menu.findItem(R.id.action_deselect_all).isEnabled =
                    adapter.selectedItemsUuid.any { it in viewModel.getCurrentlyShowingUuids() }
            }
            is CylinderEditKeyAccessViewModel.CylinderEditKeyAccessViewState.Empty -> {
                menu.findItem(R.id.action_select_all).isEnabled = false
                menu.findItem(R.id.action_deselect_all).isEnabled = false
            }
            else -> {
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        logger.debug("onOptionsItemSelected(item=[${item}])")

        when (item.itemId) {
            R.id.action_select_all -> {
                selectAll()
            }
            R.id.action_deselect_all -> {
                clearSelection()
            }
        }
        // This forces onPrepareOptionsMenu to recompute the enabled flags after the selection has
        // changed. True is returned for every item, including ones not handled here.
        requireActivity().invalidateOptionsMenu()
        return true
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<Button>(R.id.button_buttonbarPositiveNegative_positive)
            .setOnClickListener {
                save()
            }
        requireView().findViewById<Button>(R.id.button_buttonbarPositiveNegative_negative)
            .setOnClickListener {
                requireActivity().onBackPressed()
            }

        // Tapping the container toggles the switch
        requireView().findViewById<LinearLayout>(R.id.linearLayout_fragmentCylinderKeyAccess_showOnlySelectedContainer)
            .setOnClickListener {
                // Setting isChecked fires the checked-change listener below, which refreshes the
                // list.
                requireView().findViewById<SwitchCompat>(R.id.switch_fragmentCylinderKeyAccess_editKeyAccess).isChecked =
                    !requireView().findViewById<SwitchCompat>(R.id.switch_fragmentCylinderKeyAccess_editKeyAccess).isChecked
            }
        requireView().findViewById<SwitchCompat>(R.id.switch_fragmentCylinderKeyAccess_editKeyAccess)
            .setOnCheckedChangeListener { _, _ -> asyncRefreshAdapterItems() }

        requireView().findViewById<RecyclerView>(R.id.recyclerView_fragmentCylinderKeyAccess)
            .let {
                it.adapter = adapter
            }
        // Save starts off: nothing differs from the saved access yet.
        refreshSaveButton()

        // The query is stored in the view model before the refresh so that the refresh filters
        // with it.
        enableSearch {
            viewModel.searchQuery = it
            asyncRefreshAdapterItems()
        }

        setUpLiveDataListeners()
    }

    /**
     * toSet sends a snapshot of the selection, so toggles made while the service runs do not
     * change the request. The outcome comes back through dialogState.
     */
    fun save() {
        logger.debug("save()")

        showProgressDialog()
        requireContext().startService(
            KeyIntentServiceIntentFactory.createActionEditBulkKeyAuthorizationsIntent(
                viewModel.cylinderUuid,
                adapter.selectedItemsUuid.toSet(),
            )
        )
    }

    private fun setUpLiveDataListeners() {
        viewModel.cylinderEditKeyAccessViewState.observe(viewLifecycleOwner) {
            // Each new list scrolls to the top. Invalidating the menu makes select all and
            // deselect all reflect the uuids that are now showing.
            adapter.submitList(it.adapterItems)

            requireView().findViewById<RecyclerView>(R.id.recyclerView_fragmentCylinderKeyAccess)
                .scrollToPosition(0)

            requireActivity().invalidateOptionsMenu()
        }

        viewModel.dialogState.observe(viewLifecycleOwner) {
            when (it) {
                is CylinderEditKeyAccessViewModel.DialogState.Success -> {
                    showSuccessDialog(
                        getString(R.string.generic_saving_succeeded),
                    ) {
                        // Only a confirmed success sets RESULT_OK and closes the activity; an
                        // error keeps the screen open.
                        requireActivity().let {
                            it.setResult(Activity.RESULT_OK)
                            it.finish()
                        }
                    }
                }
                is CylinderEditKeyAccessViewModel.DialogState.Error -> {
                    showFailureDialog(
                        it.errorCode,
                        true,
                    )
                }
                else -> {}
            }
        }
    }

    private fun asyncRefreshAdapterItems() {
        // This runs on the main thread, so the switch state can be read straight from the view.
        lifecycleScope.launch(Dispatchers.Main) {
            // When the switch is on, only the selected items are shown
            when (requireView().findViewById<SwitchCompat>(R.id.switch_fragmentCylinderKeyAccess_editKeyAccess).isChecked) {
                true -> {
                    // With the switch on, the current selection is passed so the view model can
                    // limit the list to it.
                    viewModel.refreshAdapterItems(adapter.selectedItemsUuid)
                }
                false -> {
                    viewModel.refreshAdapterItems()
                }
            }
        }
    }

    private fun selectAll() {
        when (viewModel.cylinderEditKeyAccessViewState.value) {
            is CylinderEditKeyAccessViewModel.CylinderEditKeyAccessViewState.Showing -> {
                // Only the uuids that are showing are added, and selections hidden by search are
                // kept. Example: showing {a,b} and selected {c} gives {a,b,c}.
                // notifyDataSetChanged redraws the rows, because the list itself did not change.
                adapter.selectedItemsUuid.addAll(viewModel.getCurrentlyShowingUuids())
                adapter.notifyDataSetChanged()
            }
            else -> {
            }
        }

        requireActivity().invalidateOptionsMenu()
        refreshSaveButton()
    }

    private fun clearSelection() {
        when (viewModel.cylinderEditKeyAccessViewState.value) {
            is CylinderEditKeyAccessViewModel.CylinderEditKeyAccessViewState.Showing -> {
                // Only the showing uuids are removed. Example: showing {a}, selected {a,c} leaves
                // {c}.
                adapter.selectedItemsUuid.removeAll(viewModel.getCurrentlyShowingUuids())
                adapter.notifyDataSetChanged()
            }
            else -> {
            }
        }

        requireActivity().invalidateOptionsMenu()
        refreshSaveButton()
    }

    internal fun refreshSaveButton() {
        requireView().findViewById<Button>(R.id.button_buttonbarPositiveNegative_positive).apply {
            // Enabled exactly when the two sets differ, in either direction. Example: checkedIds
            // {a,b} with selection {a,b} gives disabled; with selection {a}, {a} does not contain
            // b, so it is enabled; with selection {a,b,c}, {a,b} does not contain c, so it is
            // enabled.
            isEnabled =
                !viewModel.checkedIds.containsAll(adapter.selectedItemsUuid) || !adapter.selectedItemsUuid.containsAll(
                    viewModel.checkedIds
                )
        }
    }
}
