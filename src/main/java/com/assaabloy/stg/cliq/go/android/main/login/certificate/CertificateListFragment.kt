/*
 * Shows the stored certificates in a list from which the user can pick one, remove one, or start a
 * new activation. The view model loads the entries and publishes them through LiveData, and the
 * observer hands each list to the adapter. Adapter callbacks either return the chosen item to the
 * calling activity as a result, or record the row's alias and open the remove dialog. That dialog
 * reports a confirmation through the parent fragment manager under a shared request key, and the
 * listener then deletes the recorded alias. The edit and done menu items switch the adapter's
 * action mode and show or hide the add button.
 */
package com.assaabloy.stg.cliq.go.android.main.login.certificate

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.RecyclerView
import com.assaabloy.stg.cliq.go.android.R
import com.assaabloy.stg.cliq.go.android.domain.log.Logger
import com.assaabloy.stg.cliq.go.android.main.activation.ActivationActivity
import com.assaabloy.stg.cliq.go.android.main.analytics.BehaviourTracker
import com.assaabloy.stg.cliq.go.android.main.util.AdapterItem
import com.google.android.material.floatingactionbutton.FloatingActionButton

class CertificateListFragment : Fragment(R.layout.fragment_certificate_list) {

    private val logger = Logger(this, TAG)

    /**
     * Assigned in onCreateOptionsMenu; onOptionsItemSelected reads it to reach the opposite toggle
     * item, so it relies on the menu having been created first.
     */
    private lateinit var menu: Menu

    private val adapter = CertificateListAdapter()
    /**
     * Scoped to this fragment, so the loaded list outlives configuration changes while the
     * fragment stays.
     */
    private val viewModel by viewModels<CertificateListViewModel>()

    /**
     * Alias of the certificate whose delete action opened the remove dialog. Kept across
     * recreation so that a confirmation from a restored dialog still deletes that certificate.
     */
    private var pendingRemovalAlias: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        logger.debug(String.format("onCreate(savedInstanceState=[%s])", savedInstanceState))
        super.onCreate(savedInstanceState)
        // Null on a first creation or when no dialog was pending when state was saved.
        pendingRemovalAlias = savedInstanceState?.getString(STATE_PENDING_REMOVAL_ALIAS)
        // Without this flag the fragment's options menu callbacks are not invoked, and the edit
        // and done toggles never appear.
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        logger.debug(String.format("onCreateOptionsMenu(menu=[%s], inflater=[%s])", menu, inflater))
        inflater.inflate(
            R.menu.certificate_list_activity_actions,
            menu
        )
        this.menu = menu
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        logger.debug(String.format("onOptionsItemSelected(item=[%s])", item))

        // Edit and done act as a pair with only one shown. Edit makes the adapter show row actions
        // and hides the add button, and done reverses both.
        return when (item.itemId) {
            R.id.action_done -> {
                item.isVisible = false
                menu.findItem(R.id.action_edit).isVisible = true
                adapter.showAsAction = false
                requireView().findViewById<FloatingActionButton>(R.id.floatingActionButton_fragmentCertificates_addButton).show()
                true
            }
            R.id.action_edit -> {
                item.isVisible = false
                menu.findItem(R.id.action_done).isVisible = true
                adapter.showAsAction = true
                requireView().findViewById<FloatingActionButton>(R.id.floatingActionButton_fragmentCertificates_addButton).hide()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onResume() {
        super.onResume()
        BehaviourTracker.trackScreen("Activation List")
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(STATE_PENDING_REMOVAL_ALIAS, pendingRemovalAlias)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        logger.debug(String.format("onViewCreated(view=[%s], savedInstanceState=[%s])", view, savedInstanceState))

        requireView().findViewById<RecyclerView>(R.id.recyclerView_fragmentCertificateList).adapter =
            adapter

        // Runs on every view creation, so returning to this fragment reloads the list from the
        // handler.
        viewModel.refreshCertificateEntries()

        requireView().findViewById<FloatingActionButton>(R.id.floatingActionButton_fragmentCertificates_addButton)
            .setOnClickListener {
                // The host activity is finished and replaced by the activation screen rather than
                // left beneath it.
                val activity = requireActivity()
                activity.finish()

                startActivity(
                    Intent(activity, ActivationActivity::class.java)
                )
            }


        // User has selected a certificate, let's return to previous activity and report back the selected certificate info
        adapter.itemListener = { item ->
            logger.info(String.format("User has selected a certificate: %s", item))

            val intent = Intent()
            intent.putExtra(EXTRA_CERTIFICATE, item)

            val activity = requireActivity()
            activity.setResult(Activity.RESULT_OK, intent)
            activity.finish()
        }

        // The pending alias is this row's, so confirming deletes only the certificate whose delete
        // action opened the dialog. Cancelling sends no result, so nothing is deleted.
        parentFragmentManager.setFragmentResultListener(REQUEST_KEY_CERTIFICATE_REMOVAL, viewLifecycleOwner) { requestKey, _ ->
            if (requestKey == REQUEST_KEY_CERTIFICATE_REMOVAL) {
                // A null alias deletes nothing. Clearing it afterwards means a second result
                // cannot delete the same certificate again.
                pendingRemovalAlias?.let { viewModel.deleteCertificate(it) }
                pendingRemovalAlias = null
            }
        }

        // The alias is stored before the dialog is shown, so it is already set when the result
        // arrives and is saved if the fragment is recreated meanwhile.
        adapter.deleteListener = { item ->
            pendingRemovalAlias = item.keyStoreAlias
            val dialog = CertificateRemoveDialogFragment()
            dialog.show(parentFragmentManager, CertificateRemoveDialogFragment.TAG)
        }

        // Bound to the view lifecycle, so observation ends with the view and a recreated view does
        // not add a second observer.
        viewModel.adapterItemsLiveData.observe(
            viewLifecycleOwner
        ) { list: List<AdapterItem> ->
            adapter.submitList(list)
        }
    }

    companion object {
        const val TAG = "CertificateListFragment"
        /**
         * Shared with the remove dialog, which sends its confirmation under this key.
         */
        const val REQUEST_KEY_CERTIFICATE_REMOVAL = "requestKeyCertificateRemoval"
        /**
         * Intent extra key that carries the selected adapter item back to the calling activity
         * with RESULT_OK.
         */
        const val EXTRA_CERTIFICATE = "CertificateListFragment.EXTRA_CERTIFICATE"
        private const val STATE_PENDING_REMOVAL_ALIAS = "CertificateListFragment.STATE_PENDING_REMOVAL_ALIAS"
    }
}
