/*
 * Shows the selected BLE programming devices in a RecyclerView and switches between that list and
 * an empty state with an add button and a timed tap-target prompt. Items reach the adapter in two
 * ways: from the view model's LiveData (EMPTY or SHOWING states) and from the result of the
 * selection activity, which reads the selection repository and submits the converted items. An
 * adapter data observer, registered in onViewCreated and removed in onDestroyView, calls
 * refreshView when the list changes, so the title count, the visibility of each view and the
 * prompt follow the adapter. The view model's listeners are registered in onResume and dropped in
 * onPause.
 */
package com.assaabloy.stg.cliq.go.android.main.pds

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.assaabloy.stg.cliq.go.android.R
import com.assaabloy.stg.cliq.go.android.domain.UnmodifiableSelectionRepository
import com.assaabloy.stg.cliq.go.android.domain.log.Logger
import com.assaabloy.stg.cliq.go.android.keyupdater.services.BlePd
import com.assaabloy.stg.cliq.go.android.keyupdater.services.BlePdRepositoryFactory
import com.assaabloy.stg.cliq.go.android.main.discovery.BlePdSelectionActivity
import com.assaabloy.stg.cliq.go.android.main.util.getQuantityString
import com.assaabloy.stg.cliq.go.android.main.util.showIfElseGone
import com.google.android.material.floatingactionbutton.FloatingActionButton
import app.cache.notify.MacAddress
import uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.util.Collections

/**
 * Prompt display time in milliseconds, used both when the list is empty and when the selection
 * activity returns without RESULT_OK.
 */
private const val TAP_TARGET_SHOW_IN_MILLIS = 5000L

class BlePdListFragment : Fragment(R.layout.fragment_programming_devices) {
    private val logger = Logger(this, TAG)
    private val blePdSelectionRepository: UnmodifiableSelectionRepository<MacAddress, BlePd> =
        BlePdRepositoryFactory.getSelectionRepository()
    /**
     * Assigned in onCreate before the launcher is registered with it.
     */
    lateinit var activityResultCallback: ActivityResultCallback<ActivityResult>
    private val listAdapter = BlePdListAdapter()
    /**
     * Kept so onDestroyView can unregister it, because the adapter is a fragment field and
     * outlives each view.
     */
    private var dataObserver: RecyclerView.AdapterDataObserver? = null
    private val viewModel: BlePdListViewModel by viewModels()
    private lateinit var blePdAddLauncher: ActivityResultLauncher<Intent>
    lateinit var tapTargetPrompt: MaterialTapTargetPrompt

    private fun initTapTarget() {
        val tapTargetPromptBuilder = MaterialTapTargetPrompt.Builder(this)
            .setSecondaryText(null)
            .setBackgroundColour(ContextCompat.getColor(requireContext(), R.color.assa_abloy_blue_90_alpha_10))
            .setTarget(R.id.floatingActionButton_fragmentProgrammingDevices_add)
            .setPrimaryText(R.string.add_device_programming_device_title)
        // Fails fast if the builder reports no target; the create()!! below also throws if the
        // builder returns null.
        if (!tapTargetPromptBuilder.isTargetSet()) {
            throw IllegalStateException("Tap target not set! The app will now crash...")
        }
        tapTargetPrompt = tapTargetPromptBuilder.create()!!
    }

    private fun onAddPdClicked() {
        val intent = Intent(requireContext(), BlePdSelectionActivity::class.java)
        blePdAddLauncher.launch(intent)
    }

    /**
     * Needs a live view and an initialised tapTargetPrompt. With 0 items, the list is hidden, the
     * empty header and add button are shown, and the prompt appears for 5000 ms. With 3 items, the
     * list is shown and the header and button are hidden. The title is pluralised by the count.
     */
    private fun refreshView() {
        val adapterItemCount = listAdapter.itemCount
        requireView().findViewById<TextView>(R.id.textView_fragmentAddedBlePds_title).text =
            getQuantityString(R.plurals.programming_devices_title, adapterItemCount)
        val isAdapterEmpty = adapterItemCount == 0
        requireView().findViewById<RecyclerView>(R.id.recyclerView_fragmentProgrammingDevices)
            .showIfElseGone(!isAdapterEmpty)
        requireView().findViewById<TextView>(R.id.textView_fragmentAddedBlePds_emptyHeader)
            .showIfElseGone(isAdapterEmpty)
        requireView().findViewById<FloatingActionButton>(R.id.floatingActionButton_fragmentProgrammingDevices_add)
            .showIfElseGone(isAdapterEmpty)
        if (isAdapterEmpty) {
            tapTargetPrompt.showFor(TAP_TARGET_SHOW_IN_MILLIS)
        }
    }

    private fun setUpLiveDataListeners() {
        // Bound to viewLifecycleOwner so updates stop once the view is destroyed. Any state other
        // than EMPTY or SHOWING returns without refreshing.
        viewModel.adapterItemLiveData.observe(viewLifecycleOwner) { adapterItemsViewState ->
            when (adapterItemsViewState) {
                is BlePdListViewModel.AdapterItemsViewState.EMPTY -> {
                    listAdapter.submitList(
                        BlePdAdapterItemUtil.convertToAdapterItems(
                            Collections.emptyList()
                        )
                    )
                }
                is BlePdListViewModel.AdapterItemsViewState.SHOWING -> {
                    listAdapter.submitList(adapterItemsViewState.adapterItems)
                }
                else -> return@observe
            }
            // Refreshes directly as well, so the view is updated after each handled state, not
            // only when the adapter reports a change.
            this.refreshView()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.activityResultCallback = BlePdAddActivityResultCallback(this)
        // Registered in onCreate because result launchers must be registered before the fragment
        // is started.
        this.blePdAddLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult(), activityResultCallback
        )
    }

    override fun onPause() {
        logger.debug("onPause()")
        // Listeners are removed before super.onPause, mirroring onResume, which registers them
        // after super.onResume.
        viewModel.unregisterListeners()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        logger.debug("onResume()")
        viewModel.registerListeners()
    }

    override fun onDestroyView() {
        dataObserver?.let { listAdapter.unregisterAdapterDataObserver(it) }
        dataObserver = null
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        logger.debug(
            String.format(
                "onViewCreated(view=[%s], savedInstanceState=[%s])", view, savedInstanceState
            )
        )
        // [START] init views
        requireView().findViewById<FloatingActionButton>(R.id.floatingActionButton_fragmentProgrammingDevices_add)
            .setOnClickListener { onAddPdClicked() }
        // Set only on the first view creation, while no observer is attached yet, because
        // RecyclerView forbids changing stable ids once observers are registered.
        if (!listAdapter.hasStableIds()) {
            listAdapter.setHasStableIds(true)
        }
        requireView().findViewById<RecyclerView>(R.id.recyclerView_fragmentProgrammingDevices).apply {
            adapter = listAdapter
            dataObserver = object : RecyclerView.AdapterDataObserver() {
                override fun onChanged() {
                    super.onChanged()
                    refreshView()
                }

                override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
                    super.onItemRangeInserted(positionStart, itemCount)
                    // An insertion of zero items skips the refresh. Moves and item-content changes
                    // are not overridden, so they never trigger one.
                    if (itemCount > 0) {
                        refreshView()
                    }
                }

                override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) {
                    super.onItemRangeRemoved(positionStart, itemCount)
                    refreshView()
                }
            }
            listAdapter.registerAdapterDataObserver(dataObserver!!)
        }
        // Must run before the LiveData listeners and the refresh below, since both lead to
        // refreshView, which reads tapTargetPrompt.
        this.initTapTarget()
        // [END] init views
        this.setUpLiveDataListeners()
        // Runs on the main thread in the fragment's lifecycle scope, not the view's.
        lifecycleScope.launch(Dispatchers.Main) {
            viewModel.refresh()
        }
    }

    /**
     * Nested class rather than inner, so it holds the fragment explicitly to reach its private
     * repository and adapter.
     */
    class BlePdAddActivityResultCallback(private val fragment: BlePdListFragment) :
        ActivityResultCallback<ActivityResult> {
        override fun onActivityResult(result: ActivityResult) {
            if (result.resultCode == Activity.RESULT_OK) {
                // On RESULT_OK, the full current selection replaces the adapter list, and the
                // adapter observer then refreshes the view.
                val newlySelectedBlePds = fragment.blePdSelectionRepository.listSelected()
                val adapterItems = BlePdAdapterItemUtil.convertToAdapterItems(newlySelectedBlePds)
                fragment.listAdapter.submitList(adapterItems)
            } else {
                // Any other result code shows the prompt again for 5000 ms, whatever the list
                // holds.
                fragment.tapTargetPrompt.showFor(TAP_TARGET_SHOW_IN_MILLIS)
            }
        }
    }

    companion object {
        /**
         * Tag passed to the logger.
         */
        const val TAG = "BlePdListFragment"
    }
}
