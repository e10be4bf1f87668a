/*
 * Shows the home navigation list driven by HomeFragmentViewModel. onViewCreated stores Bluetooth
 * support on the view model, sets up the RecyclerView adapter, observes the view state and asks
 * for the items, and each state switches between a progress bar and the list. Every resume
 * registers the view model on the event bus, asks the cylinder and key services to refresh, and
 * records the screen, and pause unregisters it again. The options menu opens the about screen or
 * routes logout through the host activity.
 */
package com.assaabloy.stg.cliq.go.android.main.home

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.widget.ProgressBar

import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.RecyclerView

import com.assaabloy.stg.cliq.go.android.R
import com.assaabloy.stg.cliq.go.android.domain.log.Logger
import com.assaabloy.stg.cliq.go.android.main.about.AboutActivity
import com.assaabloy.stg.cliq.go.android.main.analytics.BehaviourTracker
import com.assaabloy.stg.cliq.go.android.main.cylinders.services.CylindersIntentService
import com.assaabloy.stg.cliq.go.android.main.keys.services.KeyIntentServiceIntentFactory
import com.assaabloy.stg.cliq.go.android.main.util.gone
import com.assaabloy.stg.cliq.go.android.main.util.supportsBluetooth
import com.assaabloy.stg.cliq.go.android.main.util.visible

class HomeFragment : Fragment(R.layout.fragment_home) {

    /**
     * Assigned in onViewCreated before the view state is observed, because updateViewState writes
     * to it on the first delivered state.
     */
    private lateinit var adapter: HomeNavigationAdapter
    private val logger = Logger(this, TAG)
    /**
     * Scoped to this fragment, so the view model outlives view recreation while the fragment
     * lives.
     */
    private val viewModel by viewModels<HomeFragmentViewModel>()

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        logger.debug(String.format("onCreateOptionsMenu(menu=[%s], inflater=[%s])", menu, inflater))
        inflater.inflate(R.menu.home_actions, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        logger.debug(String.format("onOptionsItemSelected(item=[%s])", item))
        return when (item.itemId) {
            R.id.action_about -> {
                val intent = Intent(context, AboutActivity::class.java)
                startActivity(intent)

                return true
            }
            R.id.action_log_out -> {
                BehaviourTracker.trackAction("Dashboard :: Log out")

                // The cast requires the host to be HomeActivity, and any other host throws
                // ClassCastException here.
                val activity = requireActivity() as HomeActivity
                activity.requestLogout()

                return true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onPause() {
        logger.debug("onPause()")
        super.onPause()
        // Pairs with the registration in onResume, so the view model receives bus events only
        // while the fragment is resumed.
        viewModel.unregisterEventbus()
    }

    override fun onResume() {
        super.onResume()
        logger.debug("onResume()")
        setHasOptionsMenu(true)
        viewModel.registerEventbus()
        // Both refreshes are sent on every resume, not only on first display.
        requestRefreshCylinders()
        requestRefreshKeys()

        BehaviourTracker.trackScreen("Dashboard")
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val context = requireContext()
        // Stored on the view model before refreshHomeItems runs below.
        viewModel.supportsBluetooth = context.supportsBluetooth()
        initHomeNavigationAdapter()
        // The adapter must exist before observing, since LiveData can deliver a held state as soon
        // as the observer is added.
        initLiveDataListeners()
        viewModel.refreshHomeItems()
    }

    private fun initHomeNavigationAdapter() {
        adapter = HomeNavigationAdapter()
        requireView()
            .findViewById<RecyclerView>(R.id.recyclerView_fragmentHome_navigation)
            .apply {
                adapter = this@HomeFragment.adapter
            }
    }

    private fun initLiveDataListeners() {
        viewModel.viewStateLiveData.observe(viewLifecycleOwner) { viewState: HomeFragmentViewModel.ViewState ->
            updateViewState(viewState)
        }
    }

    /**
     * Asks the cylinders service to refresh the list of cylinders.
     */
    private fun requestRefreshCylinders() {
        val intent = Intent(context, CylindersIntentService::class.java).apply {
            action = "CylindersIntentService.ACTION_REFRESH_LIST"
            // False is passed for refresh-only-if-needed, so each resume asks for a refresh
            // unconditionally.
            putExtra("CylindersIntentService.EXTRA_REFRESH_ONLY_IF_NEEDED", false)
        }
        // With no attached context the safe call skips the request silently.
        context?.startService(intent)
    }

    /**
     * Asks the key service to refresh the list of keys.
     */
    private fun requestRefreshKeys() {
        context?.startService(KeyIntentServiceIntentFactory.createActionRefreshIntent(false))
    }

    private fun updateViewState(viewState: HomeFragmentViewModel.ViewState) {
        when (viewState) {
            is HomeFragmentViewModel.ViewState.SHOWING -> {
                requireView().findViewById<ProgressBar>(R.id.progressBar_fragmentHome).gone()

                requireView()
                    .findViewById<RecyclerView>(R.id.recyclerView_fragmentHome_navigation)
                    .visible()

                // Only SHOWING replaces the items, so LOADING hides the list while keeping its
                // previous contents in the adapter.
                adapter.items = viewState.adapterItems
            }
            is HomeFragmentViewModel.ViewState.LOADING -> {
                requireView().findViewById<ProgressBar>(R.id.progressBar_fragmentHome).visible()

                requireView()
                    .findViewById<RecyclerView>(R.id.recyclerView_fragmentHome_navigation)
                    .gone()
            }
        }
    }

    companion object {
        const val TAG = "HomeFragment"
    }
}
