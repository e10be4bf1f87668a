/*
 * A wizard step that lists Bluetooth LE peripherals found by scanning and lets the user pick one.
 * The view model feeds two LiveData streams. Scan status drives the permission warning, the status
 * text, the progress bar and the list contents. Selection state updates the stored peripheral and
 * the wizard's Next button. Each resume refreshes the items and posts a start-scan request on the
 * event bus; advancing posts the chosen MAC address, and a Done state sets RESULT_OK and finishes
 * the activity.
 */
package com.assaabloy.stg.cliq.go.android.main.discovery

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.assaabloy.stg.cliq.go.android.EventBusProvider
import com.assaabloy.stg.cliq.go.android.R
import com.assaabloy.stg.cliq.go.android.keyupdater.messages.external.ble.pd.RequestBlePdSelect
import com.assaabloy.stg.cliq.go.android.keyupdater.messages.internal.ble.RequestStartScanningIfNotBusy
import com.assaabloy.stg.cliq.go.android.main.analytics.BehaviourTracker
import com.assaabloy.stg.cliq.go.android.main.discovery.BlePdSelectionViewModel.BlePdSelectionViewState
import com.assaabloy.stg.cliq.go.android.main.discovery.BlePdSelectionViewModel.ScanStatusViewState
import com.assaabloy.stg.cliq.go.android.main.util.getColor
import com.assaabloy.stg.cliq.go.android.main.util.gone
import com.assaabloy.stg.cliq.go.android.main.util.visible
import com.assaabloy.stg.cliq.go.android.main.wizard.WizardStepFragment
import app.ble.cliq.pairing.BlePeripheral
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 20000 ms, so the empty-list hint can appear only 20 seconds after a scan reports Ok.
 */
private const val EMPTY_RESULTS_DELAY_MILLIS: Long = 20000

class BlePdSelectionFragment : WizardStepFragment(TAG, R.layout.fragment_add_ble_pds) {

    companion object {
        const val TAG = "BlePdSelectionFragment"
    }

    private val viewModel by viewModels<BlePdSelectionViewModel>()

    /**
     * Assigned in onViewCreated before the observers are attached, because both observers and the
     * delayed empty check read it.
     */
    private lateinit var listAdapter: ListAdapter<BleCliqPdConnectionAdapterItem, RecyclerView.ViewHolder>

    @StringRes
    override val stepTitleResourceId: Int = R.string.add_device_programming_device_title

    /**
     * Pairs with registerListeners in onViewCreated; the Done branch also unregisters, so this can
     * run a second time for the same view.
     */
    override fun onDestroyView() {
        logger.debug("onDestroyView()")
        viewModel.unregisterListeners()
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()
        logger.debug("onResume()")
        BehaviourTracker.trackScreen("CLIQ Device Scanning")
        // Runs on every resume, so returning to the screen reloads the known items before asking
        // for a scan that starts only if the scanner is idle.
        viewModel.refreshBlePdItems()
        EventBusProvider.post(RequestStartScanningIfNotBusy())
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        logger.debug("onViewCreated(view=[%s], savedInstanceState=[%s])".format(view, savedInstanceState))

        listAdapter = BleCliqPdConnectionSelectionListAdapter(viewModel).apply {
            // With stable ids, the notifyDataSetChanged calls in the selection observer can rebind
            // rows by id instead of treating every row as new.
            setHasStableIds(true)
        }
        requireView().findViewById<RecyclerView>(R.id.recyclerView_fragmentAddBlePds).adapter = listAdapter

        requireView().findViewById<LinearLayout>(R.id.linearLayout_fragmentAddBlePds_permissionWarning).setOnClickListener {
            viewModel.requestPermission(requireActivity())
        }

        // Observers are attached before the view model's listeners are registered, so state pushed
        // during registration already has a listener to update the views.
        initLiveDataListeners()

        viewModel.registerListeners()
    }

    private fun initLiveDataListeners() {
        // Captured once so the Done branch can set the result and finish without calling
        // requireActivity again.
        val activity = requireActivity()

        viewModel.scanStatusLiveData.observe(viewLifecycleOwner) { viewState: ScanStatusViewState ->
            when (viewState) {
                is ScanStatusViewState.NoPermission -> {
                    logger.info("No permission")
                    onScanStatusViewStateNoPermission()
                }
                is ScanStatusViewState.BluetoothDisabled -> {
                    logger.info("Bluetooth disabled")
                    onScanStatusViewStateBluetoothDisabled()
                }
                is ScanStatusViewState.Ok -> {
                    logger.info("Scanning status OK")
                    onScanStatusViewStateOk(viewState)
                }
            }
        }

        viewModel.pdSelectionLiveData.observe(viewLifecycleOwner) { viewState ->
            when (viewState) {
                is BlePdSelectionViewState.NotSelected -> {
                    listAdapter.notifyDataSetChanged()
                    // The selection is stored before refreshNextButton, because the handler is
                    // expected to consult isStepReadyForNext, which reads this field.
                    selection = null
                    wizardStepsHandler?.refreshNextButton()
                }
                is BlePdSelectionViewState.Selected -> {
                    listAdapter.notifyDataSetChanged()
                    selection = viewState.selection
                    wizardStepsHandler?.refreshNextButton()
                }
                is BlePdSelectionViewState.Done -> {
                    // The result is set before finish so the calling activity receives RESULT_OK;
                    // listeners are dropped first so no further events reach a closing screen.
                    activity.setResult(Activity.RESULT_OK)
                    wizardStepsHandler?.goToNextStep()
                    viewModel.unregisterListeners()
                    activity.finish()
                }
            }
        }
    }

    /**
     * Bluetooth off: hide the permission warning, show a red status message, and clear the
     * searching text and spinner.
     */
    private fun onScanStatusViewStateBluetoothDisabled() {
        requireView().findViewById<LinearLayout>(R.id.linearLayout_fragmentAddBlePds_permissionWarning).gone()

        requireView().findViewById<TextView>(R.id.textView_fragmentAddBlePds_status).setTextColor(getColor(R.color.assa_abloy_red))
        requireView().findViewById<TextView>(R.id.textView_fragmentAddBlePds_status).setText(R.string.com_ble_error_powered_off)
        requireView().findViewById<TextView>(R.id.textView_fragmentAddBlePds_status).visible()

        requireView().findViewById<AppCompatTextView>(R.id.textView_fragmentAddBlePds_progressInformation).text = ""
        requireView().findViewById<ProgressBar>(R.id.progressBar_fragmentAddBlePds).gone()
    }

    private fun onScanStatusViewStateNoPermission() {
        // Shows the tappable warning that requests permission; the status line and spinner are
        // cleared so only the warning remains.
        requireView().findViewById<LinearLayout>(R.id.linearLayout_fragmentAddBlePds_permissionWarning).visible()

        requireView().findViewById<TextView>(R.id.textView_fragmentAddBlePds_status).text = ""
        requireView().findViewById<TextView>(R.id.textView_fragmentAddBlePds_status).gone()

        requireView().findViewById<AppCompatTextView>(R.id.textView_fragmentAddBlePds_progressInformation).text = ""
        requireView().findViewById<ProgressBar>(R.id.progressBar_fragmentAddBlePds).gone()
    }

    private fun onScanStatusViewStateOk(viewState: ScanStatusViewState.Ok) {
        requireView().findViewById<TextView>(R.id.textView_fragmentAddBlePds_status).gone()

        // Shows an empty-list hint if nothing has been found after the delay
        lifecycleScope.launch(Dispatchers.Main) {
            val statusView = requireView().findViewById<TextView>(R.id.textView_fragmentAddBlePds_status)
            statusView.text = ""
            // Every Ok emission launches another coroutine, each blanking the text and checking
            // the adapter 20 seconds later; if the list has any item then, the status stays
            // hidden.
            delay(EMPTY_RESULTS_DELAY_MILLIS)
            with(listAdapter) {
                if (itemCount == 0) {
                    statusView.visible()
                    statusView.setTextColor(getColor(R.color.text_secondary))
                    statusView.setText(R.string.generic_list_empty)
                }
            }
        }

        requireView().findViewById<LinearLayout>(R.id.linearLayout_fragmentAddBlePds_permissionWarning).gone()

        // Shows the localized "searching" string followed by an ellipsis, for example
        // "Searching…".
        requireView().findViewById<AppCompatTextView>(R.id.textView_fragmentAddBlePds_progressInformation).text = "%s…".format(getString(R.string.add_device_searching))
        requireView().findViewById<ProgressBar>(R.id.progressBar_fragmentAddBlePds).visible()

        // submitList compares the new items with the current list, so repeated Ok states update
        // only the rows that changed.
        listAdapter.submitList(viewState.adapterItems)
    }

    /**
     * Set only by the selection observer; null keeps isStepReadyForNext false.
     */
    private var selection: BlePeripheral? = null

    override fun isStepReadyForNext(): Boolean = selection != null

    override fun wantsToGoToNextStep() {
        logger.debug("wantsToGoToNextStep()")

        // Posts only the peripheral's MAC address; the !! expects a selection, which holds
        // whenever isStepReadyForNext returned true.
        EventBusProvider.post(RequestBlePdSelect(selection!!.macAddress))
    }
}
