/*
 * Shows a swipe-refreshable, searchable and filterable list of keys driven by KeyListViewModel's
 * LiveData. onViewCreated wires the adapter, the swipe colours, search and the observers. onResume
 * registers the view model's listeners, rebuilds the view state and asks the key intent service
 * for a refresh; onPause unregisters them. Search changes and updateFilter each store a value on
 * the view model and then call refreshViewState, whose emitted state feeds the adapter and stops
 * the spinner.
 */
package com.assaabloy.stg.cliq.go.android.main.keys.main

import android.os.Bundle
import android.view.View

import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.assaabloy.stg.cliq.go.android.R
import com.assaabloy.stg.cliq.go.android.domain.log.Logger
import com.assaabloy.stg.cliq.go.android.main.analytics.BehaviourTracker
import com.assaabloy.stg.cliq.go.android.main.keys.services.KeyIntentServiceIntentFactory
import com.assaabloy.stg.cliq.go.android.main.util.enableSearch
import com.assaabloy.stg.cliq.go.android.main.util.showFailureDialog

import java.util.Locale

import kotlinx.android.synthetic.main.fragment_key_list.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

class KeyListFragment :
    Fragment(R.layout.fragment_key_list),
    SwipeRefreshLayout.OnRefreshListener {
    companion object {
        const val TAG = "KeyListFragment"
    }

    private val logger: Logger = Logger(this, TAG)

    /**
     * Filters are looked up by ordinal, so their declaration order must match the positions passed
     * to updateFilter; toString gives the label sent to behaviour tracking.
     */
    enum class FilterId(
        private val stringRepresentation: String
    ) {
        ALL("All"),
        HANDED_OUT("Handed out"),
        IN_STOCK("In stock"),
        BLOCKED("Blocked");

        override fun toString(): String {
            return stringRepresentation
        }
    }

    private var keyListAdapter = KeyListAdapter()
    internal val keyListViewModel: KeyListViewModel by viewModels()

    private fun initSwipeLayout() {
        swipeRefresh_fragmentKeyList.setOnRefreshListener(this)
        swipeRefresh_fragmentKeyList.setColorSchemeResources(
            R.color.assa_abloy_blue_dark,
            R.color.window_background_light_grey,
            R.color.assa_abloy_blue_60,
            R.color.window_background_light_grey
        )
    }

    /**
     * Returns the constant whose ordinal equals position, e.g. 2 gives IN_STOCK; any position
     * outside 0..3 throws EnumConstantNotPresentException.
     */
    private fun parseFromOrdinal(position: Int): FilterId {
        FilterId.values().forEach { filterId ->
            if (filterId.ordinal == position) {
                return filterId
            }
        }
        throw EnumConstantNotPresentException(FilterId::class.java, String.format(Locale.ROOT, "No FilterId with ordinal %d", position))
    }

    /**
     * Turns the spinner on at once; it goes off only when a new key view state arrives or a dialog
     * state other than Loading is observed. refreshIfNeeded is true from onResume and false from a
     * user swipe.
     */
    private fun requestRefresh(refreshIfNeeded: Boolean) {
        swipeRefresh_fragmentKeyList.isRefreshing = true
        requireContext().startService(KeyIntentServiceIntentFactory.createActionRefreshIntent(refreshIfNeeded))
    }

    private fun setUpLiveDataListeners() {
        // Each new state scrolls back to the top before submitting, so a freshly filtered or
        // searched list starts at its first item.
        keyListViewModel.keyFragmentViewState.observe(
            viewLifecycleOwner,
            { fragmentViewState ->
                recyclerView_fragmentKeyList.scrollToPosition(0)
                swipeRefresh_fragmentKeyList.isRefreshing = false
                keyListAdapter.submitList(fragmentViewState.adapterItems)
            }
        )

        // Only Loading keeps the spinner on; Error also shows a failure dialog, and any other
        // state is just logged.
        keyListViewModel.dialogViewState.observe(
            viewLifecycleOwner,
            { viewState ->
                swipeRefresh_fragmentKeyList.isRefreshing = viewState is KeyListViewModel.DialogViewState.Loading

                when (viewState) {
                    is KeyListViewModel.DialogViewState.Error -> showFailureDialog(viewState.errorCode, true)
                    else -> logger.verbose("Nothing to do. Ignoring...")
                }
            }
        )
    }

    override fun onPause() {
        logger.debug("onPause()")
        // Pairs with registerListeners in onResume, so listeners are registered once per resume
        // and removed on each pause.
        keyListViewModel.unregisterListeners()
        super.onPause()
    }

    override fun onRefresh() {
        logger.debug("onRefresh()")
        requestRefresh(false)
    }

    override fun onResume() {
        super.onResume()

        logger.debug("onResume()")
        keyListViewModel.registerListeners()
        // Rebuilds the list from current data on the main thread while the service refresh
        // requested next runs.
        lifecycleScope.launch(Dispatchers.Main) {
            keyListViewModel.refreshViewState()
        }
        requestRefresh(true)
        BehaviourTracker.trackScreen("Key List")
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        logger.debug(String.format("onViewCreated(view=[%s], savedInstanceState=[%s])", view, savedInstanceState))

        recyclerView_fragmentKeyList.adapter = keyListAdapter

        initSwipeLayout()

        // Each search text change stores the query and then rebuilds the view state.
        enableSearch(Observer<String> { searchQuery ->
            keyListViewModel.searchQuery = searchQuery

            lifecycleScope.launch(Dispatchers.Main) {
                keyListViewModel.refreshViewState()
            }
        })

        setUpLiveDataListeners()
    }

    /**
     * Runs in the caller's coroutine; the filter is set before refreshViewState so the rebuilt
     * state uses it.
     */
    suspend fun updateFilter(position: Int) {
        coroutineScope {
            logger.debug(String.format(Locale.ROOT, "updateFilter(position=[%d])", position))

            val filterId = parseFromOrdinal(position)
            keyListViewModel.activeFilterId = filterId
            keyListViewModel.refreshViewState()

            BehaviourTracker.trackAction("Key List :: Select filter", keyListViewModel.activeFilterId.toString())
        }
    }
}
