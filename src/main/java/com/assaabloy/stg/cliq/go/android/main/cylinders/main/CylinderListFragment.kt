/*
 * Shows the cylinder list in a RecyclerView backed by CylinderListViewModel and refreshes it on
 * resume, on a swipe, on a new search query and on a filter change. A refresh request turns the
 * swipe spinner on and starts a cylinder service through an intent. The view model's dialog state
 * then turns the spinner off and shows a failure dialog on error. View-model listeners are
 * registered in onResume and unregistered in onPause, so each registration is paired with a
 * removal.
 */
package com.assaabloy.stg.cliq.go.android.main.cylinders.main

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.assaabloy.stg.cliq.go.android.R
import com.assaabloy.stg.cliq.go.android.domain.log.Logger
import com.assaabloy.stg.cliq.go.android.main.analytics.BehaviourTracker
import com.assaabloy.stg.cliq.go.android.main.cylinders.main.CylinderListViewModel.DialogViewState
import com.assaabloy.stg.cliq.go.android.main.cylinders.services.CylindersIntentServiceFactory
import com.assaabloy.stg.cliq.go.android.main.util.enableSearch
import com.assaabloy.stg.cliq.go.android.main.util.showFailureDialog
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

class CylinderListFragment :
    Fragment(R.layout.fragment_cylinder_list),
    SwipeRefreshLayout.OnRefreshListener {

    companion object {
        const val TAG = "CylinderListFragment"
    }

    /**
     * Filter choices found by ordinal in parseFromOrdinal, so their declaration order must match
     * the positions passed to updateFilter; toString gives the label sent with the analytics
     * action.
     */
    enum class FilterId(private val stringRepresentation: String) {
        ALL("All"),
        INSTALLED("Installed"),
        IN_STOCK("In stock");

        override fun toString(): String = stringRepresentation
    }

    private val logger = Logger(this, TAG)
    /**
     * The same adapter instance is attached to the RecyclerView and fed by the view-state
     * observer, so submitted lists reach this list.
     */
    private var cylinderListAdapter = CylinderListAdapter()
    private val cylinderListViewModel: CylinderListViewModel by viewModels()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        logger.debug("onViewCreated(view=[%s], savedInstanceState=[%s])".format(view, savedInstanceState))
        requireView().findViewById<RecyclerView>(R.id.recyclerView_fragmentCylinderList).adapter = cylinderListAdapter

        initSwipeLayout()

        enableSearch { searchQuery ->
            cylinderListViewModel.searchQuery = searchQuery
            // The query is stored before the launch so the refresh uses it; refreshViewState is a
            // suspend call, so it runs in a coroutine on the main dispatcher.
            this.lifecycleScope.launch(Dispatchers.Main) {
                cylinderListViewModel.refreshViewState()
            }
        }

        this.setUpLiveDataListeners()
    }

    private fun initSwipeLayout() {
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout_fragmentCylinderList).setOnRefreshListener(this)

        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout_fragmentCylinderList).setColorSchemeResources(
            R.color.assa_abloy_blue_dark, R.color.window_background_light_grey,
            R.color.assa_abloy_blue_60, R.color.window_background_light_grey
        )
    }

    override fun onResume() {
        super.onResume()
        logger.debug("onResume()")

        this.lifecycleScope.launch(Dispatchers.Main) {
            cylinderListViewModel.refreshViewState()
        }
        cylinderListViewModel.registerListeners()

        // Passes true here, whereas a swipe through onRefresh passes false.
        requestRefresh(refreshIfNeeded = true)
        BehaviourTracker.trackScreen("Cylinder List")

    }

    override fun onPause() {
        logger.debug("onPause()")
        cylinderListViewModel.unregisterListeners()
        super.onPause()
    }

    override fun onRefresh() {
        logger.debug("onRefresh()")
        requestRefresh(false)
    }

    /**
     * The spinner is turned on at once; only the dialog-state observer turns it off, once the
     * state is no longer Loading.
     */
    private fun requestRefresh(refreshIfNeeded: Boolean) {
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout_fragmentCylinderList).isRefreshing = true
        requireContext().startService(CylindersIntentServiceFactory.createActionRefreshIntent(refreshOnlyIfNeeded = refreshIfNeeded))
    }

    private fun setUpLiveDataListeners() {

        // Both observers are tied to viewLifecycleOwner, so they stop receiving updates when the
        // fragment's view is destroyed.
        cylinderListViewModel.getCylinderFragmentViewState().observe(viewLifecycleOwner) { viewState ->
            cylinderListAdapter.submitList(viewState.adapterItems)
            // Scroll back to the top whenever the list changes
            requireView().findViewById<RecyclerView>(R.id.recyclerView_fragmentCylinderList).scrollToPosition(0)
        }

        cylinderListViewModel.getDialogViewState().observe(viewLifecycleOwner) { dialogViewState ->
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout_fragmentCylinderList).isRefreshing = (dialogViewState is DialogViewState.Loading)

            // Only Error opens a dialog; every other state is logged and ignored.
            when (dialogViewState) {
                is DialogViewState.Error -> showFailureDialog(dialogViewState.errorCode, true)
                else -> logger.verbose("Nothing to do. Ignoring...")
            }
        }
    }

    /**
     * Runs in the caller's coroutine. The filter is set before refreshViewState so the new list
     * uses it, and the tracked label is read back from the view model.
     */
    suspend fun updateFilter(position: Int) {
        coroutineScope {
            logger.debug("updateFilter(position=[%d])".format(Locale.ROOT, position))

            cylinderListViewModel.setActiveFilterId(position.parseFromOrdinal())
            cylinderListViewModel.refreshViewState()
            BehaviourTracker.trackAction("Cylinder List :: Select filter", cylinderListViewModel.getActiveFilterId().toString())
        }
    }

    /**
     * Scans the values for a matching ordinal: 1 gives INSTALLED, while 3 or -1 matches none and
     * throws.
     */
    private fun Int.parseFromOrdinal(): FilterId {
        for (filterId in FilterId.values()) {
            if (filterId.ordinal == this) {
                return filterId
            }
        }
        // The exception is not caught here, so it reaches the caller of updateFilter.
        throw EnumConstantNotPresentException(FilterId::class.java, "No FilterId with ordinal %d".format(Locale.ROOT, this))
    }
}
