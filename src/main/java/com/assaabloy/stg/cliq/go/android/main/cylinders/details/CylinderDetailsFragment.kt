/*
 * Shows one cylinder, identified by a UUID passed in the fragment arguments, and lets the user
 * rename it, install it, put it in stock, edit its key access or open its access log. Data flows
 * one way: CylinderDetailViewModel publishes a view state and a dialog state as LiveData, and the
 * fragment draws the header, section text, list and menu from them. User changes go out as Intents
 * to CylindersIntentService after a dialog callback, and the fragment then shows a progress dialog
 * until the dialog state reports Saved or Error. The view model must get the UUID in onViewCreated
 * before onResume asks it to refresh and register its listeners, and onPause unregisters them.
 */
package com.assaabloy.stg.cliq.go.android.main.cylinders.details

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.RecyclerView

import com.assaabloy.stg.cliq.go.android.R
import com.assaabloy.stg.cliq.go.android.domain.CylinderDto
import com.assaabloy.stg.cliq.go.android.domain.log.Logger
import com.assaabloy.stg.cliq.go.android.main.analytics.BehaviourTracker
import com.assaabloy.stg.cliq.go.android.main.cylinders.access.CylinderEditKeyAccessActivityIntent
import com.assaabloy.stg.cliq.go.android.main.cylinders.accesslogs.CylinderEditAccessLogActivityIntent
import com.assaabloy.stg.cliq.go.android.main.cylinders.services.CylindersIntentService
import com.assaabloy.stg.cliq.go.android.main.util.getIconColorResId
import com.assaabloy.stg.cliq.go.android.main.util.getIconColorResIdBasedOnInstalledState
import com.assaabloy.stg.cliq.go.android.main.util.getDisplayName
import com.assaabloy.stg.cliq.go.android.main.util.getNameColorResId
import com.assaabloy.stg.cliq.go.android.main.util.getMarkingColorResId
import com.assaabloy.stg.cliq.go.android.main.util.isAtRisk
import com.assaabloy.stg.cliq.go.android.main.util.getColor
import com.assaabloy.stg.cliq.go.android.main.util.showSuccessDialog
import com.assaabloy.stg.cliq.go.android.main.util.showFailureDialog
import com.assaabloy.stg.cliq.go.android.main.util.showProgressDialog
import com.assaabloy.stg.cliq.go.android.main.util.setDrawableColor
import com.assaabloy.stg.cliq.go.android.main.util.visible
import com.assaabloy.stg.cliq.go.android.main.util.gone
import com.assaabloy.stg.cliq.go.android.main.util.showIfElseGone

class CylinderDetailsFragment : Fragment(R.layout.fragment_cylinder_details),
    CylinderEditNameDialogFragment.EditCylinderNameDialogListener,
    PutInStockDialogFragment.PutInStockDialogListener {

    private val logger = Logger(this, TAG)

    /**
     * Lazy so the arguments are read only once they are attached; if no arguments are set,
     * requireArguments throws, and if the UUID key is absent the !! throws.
     */
    private val cylinderUuidFromArguments: String by lazy {
        requireArguments().getString(ARG_CYLINDER_UUID)!!
    }

    /**
     * Created with the fragment rather than with its view, so the same adapter instance is
     * reattached each time onViewCreated runs.
     */
    private val cylinderDetailListAdapter = AccessibleLoalEntryRowListAdapterTest()

    private val cylinderDetailViewModel: CylinderDetailViewModel by viewModels()

    // =================================================================================================================
    // region SETUP VIEWS

    private fun setUpClickListeners() {
        // The name container and the install button both open the same name dialog;
        // showCylinderNameChangeDialog decides from the view model's in-stock flag whether that
        // dialog acts as an install or a rename.
        requireView().findViewById<ConstraintLayout>(R.id.constraintLayout_fragmentCylinderDetailsHeader_nameContainer)
            .setOnClickListener { showCylinderNameChangeDialog() }
        requireView().findViewById<ConstraintLayout>(R.id.constraintLayout_fragmentCylinderDetailsHeader_accessContainer)
            .setOnClickListener { editAuthorizations() }
        requireView().findViewById<ConstraintLayout>(R.id.constraintLayout_fragmentCylinderDetailsHeader_accessLogContainer)
            .setOnClickListener { viewAccessLog() }
        requireView().findViewById<Button>(R.id.button_fragmentCylinderDetailsHeader_installButton)
            .setOnClickListener { showCylinderNameChangeDialog() }
    }

    private fun setUpLiveDataListeners() {

        // Both observers are bound to viewLifecycleOwner, so they stop with the view and are added
        // again on each onViewCreated without stacking up.
        cylinderDetailViewModel.dialogViewState.observe(viewLifecycleOwner) { dialogViewState ->
            when (dialogViewState) {
                is CylinderDetailViewModel.DialogViewState.Saved -> {
                    // After a save, the header name comes from the view model's cylinderName
                    // rather than from a CylinderDto.
                    requireView().findViewById<TextView>(R.id.textView_fragmentCylinderDetailsHeader_name).text =
                        cylinderDetailViewModel.cylinderName
                    showSuccessDialog(R.string.generic_saving_succeeded)
                }
                is CylinderDetailViewModel.DialogViewState.Error ->
                    showFailureDialog(dialogViewState.errorCode, true)
            }
        }

        // Only the Showing state updates the screen; any other view state leaves the current views
        // as they are.
        cylinderDetailViewModel.viewStateLiveData.observe(viewLifecycleOwner) { viewState ->
            if (viewState is CylinderDetailViewModel.CylinderDetailViewState.Showing) {
                requireView().findViewById<TextView>(R.id.textView_fragmentCylinderDetailsHeader_marking).text =
                    viewState.cylinderDto.marking
                refreshCylinderState(viewState.cylinderDto)
                setSectionText(viewState.cylinderDto)
                refreshAccessLogView(viewState.cylinderDto)
                requireView().findViewById<AppCompatImageView>(R.id.imageView_fragmentCylinderDetailsHeader_keyIcon)
                    .setDrawableColor(viewState.cylinderDto.getIconColorResId())
                // The empty text and the list are shown in turn, so exactly one of them is
                // visible. For example, zero adapter items shows the empty text and hides the
                // RecyclerView.
                requireView().findViewById<TextView>(R.id.textView_fragmentCylinderDetails_emptyText)
                    .showIfElseGone(viewState.adapterItems.isEmpty())
                requireView().findViewById<RecyclerView>(R.id.recyclerView_fragmentCylinderDetails)
                    .showIfElseGone(viewState.adapterItems.isNotEmpty())
                // When the item list is empty, submitList is skipped, so the adapter keeps its
                // previous rows, but they stay hidden because the RecyclerView is gone.
                if (viewState.adapterItems.isNotEmpty()) {
                    cylinderDetailListAdapter.submitList(viewState.adapterItems)
                }
            }
        }
    }

    // endregion SETUP VIEWS
    // =================================================================================================================
    // region CALLBACK METHODS FROM DIALOG FRAGMENTS

    override fun onEditCylinderNameDialogPositiveClick(name: String) {
        // An installed cylinder is renamed. Otherwise, the name typed in the dialog is sent with
        // an install request, which is the path the install button takes.
        if (cylinderDetailViewModel.isInstalled) {
            sendNameUpdate(name)
        } else {
            sendInstallUpdate(name)
        }
        // The progress dialog is shown after the service has been started; the later Saved or
        // Error dialog state replaces it with a success or failure dialog.
        showProgressDialog()
    }

    override fun onPutInStockDialogPositiveClick() {
        showProgressDialog()
        // Uses the same UUID extra key as the install and rename requests, but sends no name.
        requireContext().apply {
            startService(Intent(this, CylindersIntentService::class.java).apply {
                action = "CylindersIntentService.ACTION_PUT_IN_STOCK"
                putExtra("CylindersIntentService.ARGS_TASKLIST_CYLINDER_UUID", cylinderUuidFromArguments)
            })
        }
    }

    // endregion CALLBACK METHODS FROM DIALOG FRAGMENTS
    // =================================================================================================================
    // region ANDROID CALLBACK METHODS

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this call, the fragment's onCreateOptionsMenu and onPrepareOptionsMenu are not
        // called, and the put-in-stock action never appears.
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        logger.debug("onCreateOptionsMenu(menu=[%s], inflater=[%s])".format(menu, inflater))
        inflater.inflate(R.menu.cylinder_details_actions, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        logger.debug("onOptionsItemSelected(item=[%s])".format(item))
        // Returns true only for put in stock, which marks the event as consumed; every other item
        // goes to the default handling.
        return when (item.itemId) {
            R.id.action_put_in_stock -> {
                putInStock()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onPause() {
        logger.debug("onPause()")
        // Listeners are unregistered here and registered again in onResume, so the view model
        // listens only while the fragment is in the foreground.
        cylinderDetailViewModel.unregisterListeners()
        super.onPause()
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        logger.debug("onPrepareOptionsMenu(menu=[%s])".format(menu))
        // This runs again each time refreshCylinderState invalidates the options menu, so the
        // put-in-stock item follows the latest installed state.
        updateMenuItems(menu)
    }

    override fun onResume() {
        super.onResume()
        logger.debug("onResume()")
        // The refresh comes before registerListeners, so the screen gets a current state even if
        // no listener event arrives.
        cylinderDetailViewModel.refreshViewState()
        cylinderDetailViewModel.registerListeners()
        BehaviourTracker.trackScreen("Cylinder Details")
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        logger.debug("onViewCreated(view=[%s], savedInstanceState=[%s])".format(view, savedInstanceState))
        // Must happen before onResume, which calls refreshViewState and registerListeners on the
        // view model. The lifecycle calls onViewCreated first.
        cylinderDetailViewModel.cylinderUuid = cylinderUuidFromArguments
        requireView().findViewById<RecyclerView>(R.id.recyclerView_fragmentCylinderDetails).apply {
            adapter = cylinderDetailListAdapter
        }
        setUpClickListeners()
        setUpLiveDataListeners()
    }

    // endregion ANDROID CALLBACK METHODS
    // =================================================================================================================
    // region PRIVATE METHODS

    private fun editAuthorizations() {
        BehaviourTracker.trackAction("Cylinder Details :: Edit cylinder access")
        startActivity(CylinderEditKeyAccessActivityIntent(requireContext(), cylinderUuidFromArguments))
    }

    /**
     * The fragment sets itself as the listener, so a positive click comes back through
     * onPutInStockDialogPositiveClick.
     */
    private fun putInStock() {
        PutInStockDialogFragment().apply {
            listener = this@CylinderDetailsFragment
            show(this@CylinderDetailsFragment.parentFragmentManager, CYLINDER_PUT_IN_STOCK_DIALOG_FRAGMENT_TAG)
        }
    }

    /**
     * When an access log has been requested, the audit icon turns orange and the body text is
     * shown. Otherwise, the icon takes the installed-state colour and the body text is hidden.
     */
    private fun refreshAccessLogView(cylinderDto: CylinderDto) {
        if (cylinderDto.isAccessLogRequested) {
            requireView().findViewById<AppCompatImageView>(R.id.imageView_fragmentCylinderDetailsHeader_auditTrailsIcon)
                .setDrawableColor(R.color.assa_abloy_orange)
            requireView().findViewById<TextView>(R.id.textView_fragmentCylinderDetailsHeader_body).visible()
        } else {
            requireView().findViewById<AppCompatImageView>(R.id.imageView_fragmentCylinderDetailsHeader_auditTrailsIcon)
                .setDrawableColor(cylinderDto.getIconColorResIdBasedOnInstalledState())
            requireView().findViewById<TextView>(R.id.textView_fragmentCylinderDetailsHeader_body).gone()
        }
    }

    /**
     * Several header controls are tied to the installed state: the name is enabled and the edit
     * icon is shown only when the cylinder is installed, and the install button is shown only when
     * it is in stock.
     */
    private fun refreshCylinderState(cylinderDto: CylinderDto) {
        updateCylinderIcon(cylinderDto)
        requireView().findViewById<TextView>(R.id.textView_fragmentCylinderDetailsHeader_name).let {
            it.text = cylinderDto.getDisplayName()
        }
        requireView().findViewById<TextView>(R.id.textView_fragmentCylinderDetailsHeader_name)
            .setTextColor(getColor(cylinderDto.getNameColorResId()))
        requireView().findViewById<TextView>(R.id.textView_fragmentCylinderDetailsHeader_name).isEnabled =
            cylinderDto.isInstalled
        requireView().findViewById<AppCompatImageView>(R.id.imageView_fragmentCylinderDetailsHeader_nameEdit)
            .showIfElseGone(cylinderDto.isInstalled)
        requireView().findViewById<TextView>(R.id.textView_fragmentCylinderDetailsHeader_marking).setTextColor(
            getColor(cylinderDto.getMarkingColorResId())
        )
        setSectionText(cylinderDto)

        requireView().findViewById<Button>(R.id.button_fragmentCylinderDetailsHeader_installButton)
            .showIfElseGone(cylinderDto.isInStock)

        // Invalidating the menu makes onPrepareOptionsMenu run again, so the put-in-stock item
        // follows the state just drawn.
        requireActivity().invalidateOptionsMenu()
    }

    /**
     * The name is passed with the install action, so installing and naming happen in one service
     * request.
     */
    private fun sendInstallUpdate(name: String?) {
        requireContext().apply {
            startService(Intent(this, CylindersIntentService::class.java).apply {
                action = "CylindersIntentService.ACTION_INSTALL"
                putExtra("CylindersIntentService.ARGS_TASKLIST_CYLINDER_UUID", cylinderUuidFromArguments)
                putExtra("CylindersIntentService.EXTRA_CYLINDER_NAME", name)
            })
        }
    }

    private fun sendNameUpdate(name: String?) {
        requireContext().apply {
            startService(Intent(this, CylindersIntentService::class.java).apply {
                action = "CylindersIntentService.ACTION_EDIT_CYLINDER_NAME"
                putExtra("CylindersIntentService.ARGS_TASKLIST_CYLINDER_UUID", cylinderUuidFromArguments)
                putExtra("CylindersIntentService.EXTRA_CYLINDER_NAME", name)
            })
        }
    }

    /**
     * The branches are checked in order, and the first match wins. At risk overrides everything.
     * An assigned cylinder with started tasks gets three lines, and an assigned one without them
     * gets only the status line. A cylinder with no tasks is up to date. For example, a cylinder
     * that is not at risk, not assigned and has tasks falls through to the final two-line status
     * and unassigned text.
     */
    private fun setSectionText(cylinderDto: CylinderDto) {
        requireView().findViewById<TextView>(R.id.textView_fragmentCylinderDetailsHeader_sectionText).text =
            if (cylinderDto.isAtRisk()) {
                getString(R.string.cylinder_details_info_at_risk)
            } else if (cylinderDto.isAssigned && cylinderDto.hasStartedTasks()) {
                // %n inserts the platform line separator, so each string resource appears on its
                // own line in the section TextView.
                String.format(
                    "%s%n%s%n%s",
                    getString(R.string.cylinder_details_info_needs_update_status),
                    getString(R.string.cylinder_details_info_needs_update_assigned_part1),
                    getString(R.string.cylinder_details_info_needs_update_assigned_part2)
                )
            } else if (cylinderDto.isAssigned) {
                getString(R.string.cylinder_details_info_needs_update_status)
            } else if (!cylinderDto.hasTasks()) {
                getString(R.string.cylinder_details_info_up_to_date)
            } else {
                String.format(
                    "%s%n%s",
                    getString(R.string.cylinder_details_info_needs_update_status),
                    getString(R.string.cylinder_details_info_needs_update_unassigned)
                )
            }
    }

    private fun showCylinderNameChangeDialog() {
        // The tracked action name follows the same in-stock check that later adds the installation
        // flag to the dialog arguments.
        val action = when {
            cylinderDetailViewModel.isInStock -> {
                "Cylinder Details :: Install cylinder"
            }
            else -> {
                "Cylinder Details :: Edit cylinder name"
            }
        }
        BehaviourTracker.trackAction(action)
        CylinderEditNameDialogFragment().apply {
            setListener(this@CylinderDetailsFragment)
            arguments = bundleOf(
                Pair("CylinderEditNameDialogFragment.ARG_CYLINDER_UUID", cylinderUuidFromArguments)
            )
            // The installation flag is added only for in-stock cylinders; for a rename, the key is
            // absent from the bundle.
            if (cylinderDetailViewModel.isInStock) {
                arguments!!.putBoolean("CylinderEditNameDialogFragment.ARG_IS_INSTALLATION", true)
            }
            show(this@CylinderDetailsFragment.parentFragmentManager, CYLINDER_EDIT_NAME_DIALOG_FRAGMENT_TAG)
        }
    }

    /**
     * The cylinder drawable is set first and then tinted with the colour from getIconColorResId.
     */
    private fun updateCylinderIcon(cylinderDto: CylinderDto) {
        requireView().findViewById<AppCompatImageView>(R.id.imageView_fragmentCylinderDetailsHeader_icon).apply {
            setImageResource(R.drawable.ic_cylinder)
        }
        requireView().findViewById<AppCompatImageView>(R.id.imageView_fragmentCylinderDetailsHeader_icon)
            .setDrawableColor(cylinderDto.getIconColorResId())
    }

    private fun updateMenuItems(menu: Menu) {
        // findItem returns null before the menu resource is inflated, and the safe call then does
        // nothing. The item is visible only while the view model reports the cylinder as
        // installed.
        menu.findItem(R.id.action_put_in_stock)?.apply {
            isVisible = cylinderDetailViewModel.isInstalled
        }
    }

    private fun viewAccessLog() {
        BehaviourTracker.trackAction("Cylinder Details :: View access log")
        startActivity(CylinderEditAccessLogActivityIntent(cylinderUuidFromArguments))
    }

    // endregion PRIVATE METHODS
    // =================================================================================================================
    // region COMPANION

    companion object {

        const val TAG = "CylinderDetailsFragment"

        /**
         * Key under which callers must put the cylinder UUID in this fragment's arguments; the
         * lazy cylinderUuidFromArguments reads it.
         */
        const val ARG_CYLINDER_UUID = "CylinderDetailsFragment.ARG_CYLINDER_UUID"

        /**
         * These tags are the names under which the two dialogs are added to the parent
         * FragmentManager.
         */
        const val CYLINDER_EDIT_NAME_DIALOG_FRAGMENT_TAG = "CylinderEditNameDialogFragment"
        const val CYLINDER_PUT_IN_STOCK_DIALOG_FRAGMENT_TAG = "CylinderPutInStockDialogFragment"

    }

    // endregion COMPANION
    // =================================================================================================================
}
