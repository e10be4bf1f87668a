/*
 * Lets the user choose which cylinders a key can open, and saves that choice through a background
 * service. The selection lives in the adapter as a mutable set of uuids, seeded from the view
 * model's checked ids. The Save button is enabled only while that set differs from the checked
 * ids. On resume, listeners are registered and items are reloaded on the IO dispatcher; observed
 * view state feeds the list and the menu. Saving sends the selected uuids to a service, and the
 * observed dialog state then either finishes the activity with RESULT_OK or shows a failure
 * dialog.
 */
package com.assaabloy.stg.cliq.go.android.main.keys.access

import android.app.Activity.RESULT_OK
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.assaabloy.stg.cliq.go.android.R
import com.assaabloy.stg.cliq.go.android.domain.log.Logger
import com.assaabloy.stg.cliq.go.android.main.analytics.BehaviourTracker
import com.assaabloy.stg.cliq.go.android.main.keys.access.KeyEditCylinderAccessViewModel.KeyEditCylinderAccessViewState
import com.assaabloy.stg.cliq.go.android.main.keys.access.KeyEditCylinderAccessViewModel.KeyEditCylinderAccessViewState.Empty
import com.assaabloy.stg.cliq.go.android.main.keys.access.KeyEditCylinderAccessViewModel.KeyEditCylinderAccessViewState.Showing
import com.assaabloy.stg.cliq.go.android.main.keys.services.KeyIntentServiceIntentFactory
import com.assaabloy.stg.cliq.go.android.main.util.enableSearch
import com.assaabloy.stg.cliq.go.android.main.util.showFailureDialog
import com.assaabloy.stg.cliq.go.android.main.util.showProgressDialog
import com.assaabloy.stg.cliq.go.android.main.util.showSuccessDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class KeyEditCylinderAccessFragment : Fragment(R.layout.fragment_key_cylinder_access) {

    companion object {
        const val TAG = "KeyEditCylinderAccessFr"
    }

    private val logger = Logger(this, TAG)

    /**
     * Scoped to the host activity, so the key uuid, checked ids and search query are shared with
     * the activity and outlive this fragment's view.
     */
    internal val viewModel: KeyEditCylinderAccessViewModel by activityViewModels()

    /**
     * Built on first use, normally in onViewCreated, with a mutable copy of the checked ids at
     * that moment. Later changes to the checked ids don't reach it. The callback refreshes Save
     * after each toggle.
     */
    private val adapter: KeyEditCylinderAccessAdapter by lazy {
        KeyEditCylinderAccessAdapter(viewModel.keyUuid, viewModel.getCheckedIds().toMutableSet()) { refreshSaveButton() }
    }

    /**
     * Subtracts the shown uuids from the selection, so selected items outside the shown set stay
     * selected. For example, selected {A, B, C} with shown {A, B} becomes {C}.
     */
    private fun clearSelection() {
        // Remove only items currently being shown
        if (viewModel.keyEditCylinderAccessViewState.value is KeyEditCylinderAccessViewState.Showing) {
            adapter.selectedItemUuids.removeAll(viewModel.getCurrentlyShowingUuids())
            // The selection was changed in place rather than through submitList, so every row must
            // be redrawn to update its check state.
            adapter.notifyDataSetChanged()
        }

        // Refresh options menu after one or more items are selected/deselected
        requireActivity().invalidateOptionsMenu()

        refreshSaveButton()
    }

    /**
     * Uses requireView, so it must only run while the view exists. The adapter callback can call
     * it at any time the list is on screen.
     */
    internal fun refreshSaveButton() {
        val saveButton = requireView().findViewById<Button>(R.id.button_buttonbarPositiveNegative_positive)

        // Enable the "Save" button when there is at least one change
        saveButton.isEnabled = !(
            viewModel.getCheckedIds().containsAll(adapter.selectedItemUuids)
                && adapter.selectedItemUuids.containsAll(viewModel.getCheckedIds())
        )
    }

    /**
     * The union of the selection and the shown uuids. For example, selected {C} with shown {A, B}
     * becomes {A, B, C}.
     */
    private fun selectAll() {
        // Add only items currently being shown
        if (viewModel.keyEditCylinderAccessViewState.value is KeyEditCylinderAccessViewState.Showing) {
            adapter.selectedItemUuids.addAll(viewModel.getCurrentlyShowingUuids())
            adapter.notifyDataSetChanged()
        }

        // Refresh options menu after one or more items are selected/deselected
        requireActivity().invalidateOptionsMenu()

        refreshSaveButton()
    }

    private fun setUpLiveDataListeners() {
        // Every new state, including one produced by a search, resets the list to its first row.
        viewModel.keyEditCylinderAccessViewState.observe(viewLifecycleOwner) { keyEditCylinderAccessViewState ->
            // Pass the list of adapter items to the adapter
            adapter.submitList(keyEditCylinderAccessViewState.adapterItems)
            requireView().findViewById<RecyclerView>(R.id.recyclerView_fragmentKeyCylinderAccess).scrollToPosition(0)

            // Refresh options menu after the state has changed (before we knew whether the user had selected any or all items)
            requireActivity().invalidateOptionsMenu()
        }

        // Success and Error are the only states handled; any other state leaves the screen as it
        // is.
        viewModel.dialogState.observe(viewLifecycleOwner) { progressState ->
            when (progressState) {
                is KeyEditCylinderAccessViewModel.DialogState.Success -> showSuccessDialog(R.string.generic_saving_succeeded) {
                    // Reports the saved change to the caller before closing the activity.
                    requireActivity().setResult(RESULT_OK)
                    requireActivity().finish()
                }
                is KeyEditCylinderAccessViewModel.DialogState.Error -> {
                    showFailureDialog(progressState.errorCode, true)
                }
                else -> {
                    // Do nothing
                }
            }
        }
    }

    fun cancel() {
        logger.debug("cancel()")
        // Goes through the activity's back handling, so it behaves like the system Back button.
        requireActivity().onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        logger.debug("onCreate(savedInstanceState=[$savedInstanceState])")

        setHasOptionsMenu(true)

        // Each query is stored in the view model before the reload, so the reload filters with the
        // new text.
        enableSearch {
            viewModel.searchQuery = it
            lifecycleScope.launch(Dispatchers.IO) {
                viewModel.refreshAdapterItems()
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        logger.debug("onCreateOptionsMenu(menu=[$menu], inflater=[$inflater])")

        // Clearing first keeps items already in the menu from appearing twice after the inflate.
        menu.clear()
        inflater.inflate(R.menu.key_edit_access_actions, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        logger.debug("onOptionsItemSelected(item=[$item])")
        when (item.itemId) {
            R.id.action_select_all -> selectAll()
            R.id.action_deselect_all -> clearSelection()
            else -> logger.warning("Unknown menu item: $item")
        }
        // Reports every item as handled, including ones it doesn't recognise.
        return true
    }

    override fun onPause() {
        super.onPause()
        logger.debug("onPause()")

        // Paired with registerListeners in onResume, so listeners stay active only while the
        // screen is resumed.
        viewModel.unregisterListeners()
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        logger.debug("onPrepareOptionsMenu(menu=[$menu])")

        val keyEditCylinderAccessViewState = viewModel.keyEditCylinderAccessViewState.value
        // Select all is enabled while any shown uuid is unselected, and Deselect all while any
        // shown uuid is selected. In any other state, the items keep their inflated defaults.
        if (keyEditCylinderAccessViewState is Showing) {
            // Enable/disable selection menu items
            menu.findItem(R.id.action_select_all).isEnabled = !adapter.selectedItemUuids.containsAll(viewModel.getCurrentlyShowingUuids())
            menu.findItem(R.id.action_deselect_all).isEnabled = adapter.selectedItemUuids.any { it in viewModel.getCurrentlyShowingUuids() }
        } else if (keyEditCylinderAccessViewState is Empty) {
            // Enable/disable selection menu items
            menu.findItem(R.id.action_select_all).isEnabled = false
            menu.findItem(R.id.action_deselect_all).isEnabled = false
        }
    }

    override fun onResume() {
        super.onResume()
        logger.debug("onResume()")

        BehaviourTracker.trackScreen("Key Details :: Cylinder Access Edit")

        viewModel.registerListeners()

        // Reloads on every resume, so the list reflects changes made while the screen was paused.
        lifecycleScope.launch(Dispatchers.IO) {
            viewModel.refreshAdapterItems()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The adapter is created here on first access, so its selection starts from the checked
        // ids at this point.
        requireView().findViewById<RecyclerView>(R.id.recyclerView_fragmentKeyCylinderAccess).adapter = adapter

        requireView().findViewById<Button>(R.id.button_buttonbarPositiveNegative_positive).setOnClickListener {
            save()
        }
        requireView().findViewById<Button>(R.id.button_buttonbarPositiveNegative_negative).setOnClickListener {
            cancel()
        }

        requireView().findViewById<TextView>(R.id.textView_fragmentKeyCylinderAccess_headerText).text = viewModel.getKeyDisplayName()
        // Save starts off: nothing differs from the saved access yet.
        refreshSaveButton()

        // The observers are registered after the RecyclerView adapter is set, so the first state
        // emission always has a list to fill.
        setUpLiveDataListeners()
    }

    /**
     * Starts the save and returns without waiting for it; the outcome arrives later through
     * dialogState.
     */
    fun save() {
        logger.debug("save()")

        // The progress dialog is shown before the service starts, so it is visible for the whole
        // save.
        showProgressDialog()

        // toSet hands the service a snapshot, so later taps on the list don't change what is
        // saved.
        requireContext().startService(
            KeyIntentServiceIntentFactory.createActionEditKeyAuthorizationsIntent(viewModel.keyUuid, adapter.selectedItemUuids.toSet())
        )
    }
}
