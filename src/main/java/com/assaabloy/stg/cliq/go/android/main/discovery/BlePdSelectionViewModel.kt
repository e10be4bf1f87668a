/*
 * Keeps the list of BLE PD peripherals for a selection screen and publishes it through two
 * LiveData streams: one for scan status and one for selection state. Scan status is Bluetooth off,
 * location permission missing, or the list together with the current selection. Peripheral manager
 * callbacks keep the list in step with the manager, matched by MAC address. EventBus events about
 * Bluetooth and permission changes recompute the scan status, and key status updates rebuild the
 * list. Callbacks and events arrive only between registerListeners and unregisterListeners, so the
 * screen has to call them as a pair.
 */
package com.assaabloy.stg.cliq.go.android.main.discovery

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.assaabloy.stg.cliq.go.android.EventBusProvider
import com.assaabloy.stg.cliq.go.android.domain.log.Logger
import com.assaabloy.stg.cliq.go.android.keyupdater.messages.external.CliqKeyStatusUpdated
import com.assaabloy.stg.cliq.go.android.keyupdater.messages.external.ble.pd.RequestBlePdSelectSucceeded
import com.assaabloy.stg.cliq.go.android.keyupdater.messages.internal.ble.pd.BlePdStatusUpdated
import com.assaabloy.stg.cliq.go.android.keyupdater.services.BlePd
import com.assaabloy.stg.cliq.go.android.main.messages.SystemBluetoothDisabled
import com.assaabloy.stg.cliq.go.android.main.messages.SystemBluetoothEnabled
import com.assaabloy.stg.cliq.go.android.permission.LocationPermissionManager
import com.assaabloy.stg.cliq.go.android.permission.messages.PermissionAccessFineLocationResponse

import app.ble.cliq.pairing.BlePeripheral
import app.ble.cliq.pairing.PeripheralManager
import app.ble.cliq.pairing.PeripheralManagerProvider
import app.platform.AppContext
import com.assaabloy.stg.cliq.android.common.util.ContextProvider

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Each dependency defaults to a shared instance or to the system Bluetooth service, and every
 * method uses whatever is passed here.
 */
class BlePdSelectionViewModel(

    private val pdConnectionManager: PeripheralManagerProvider = PeripheralManagerProvider.getInstance(),
    private val locationPermissionManager: LocationPermissionManager = LocationPermissionManager.getInstance(),
    private val bluetoothManager: BluetoothManager = ContextProvider.getSystemService(
        Context.BLUETOOTH_SERVICE) as BluetoothManager

) : ViewModel(),
    PeripheralManager.ManagerListener,
    BlePeripheral.BlePeripheralListener,
    BleCliqPdConnectionSelectionListAdapter.SelectionListener {

    companion object {
        const val TAG = "BlePdSelectionViewModel"
    }

    // ---- Private fields

    private var selection: BlePeripheral? = null

    private val logger = Logger(this, "BlePdSelectionFragment")

    // ---- Public fields

    val list = ArrayList<BleCliqPdConnectionAdapterItem>()

    // ---- LiveData

    private val _scanStatusLiveData = MutableLiveData<ScanStatusViewState>()
    private val _pdSelectionLiveData = MutableLiveData<BlePdSelectionViewState>()

    /**
     * Observers get read-only views, and only this class sets values on the backing
     * MutableLiveData.
     */
    val scanStatusLiveData: LiveData<ScanStatusViewState> = _scanStatusLiveData
    val pdSelectionLiveData: LiveData<BlePdSelectionViewState> = _pdSelectionLiveData

    // ---- Private functions

    private fun getIndexOf(bleCliqPdConnection: BlePeripheral): Int {
        // Matches on MAC address rather than on the object, so a fresh BlePeripheral for a device
        // already in the list is found; returns -1 when it is absent.
        val size = list.size
        for (i in 0 until size) {
            if (bleCliqPdConnection.macAddress == list[i].pdConnection.macAddress) {
                return i
            }
        }
        return -1
    }

    private fun getPdConnectionList(): PeripheralManager {
        // The predicate passed in is true only for peripherals whose MAC is not in the selection
        // repository.
        return pdConnectionManager.getManager(IsBlePdSelectedPredicate().negate())
    }

    private fun postScanStatusLiveData() {
        val context = AppContext.getContext()
        val hasPermissionAccessFineLocation = locationPermissionManager.hasPermissionAccessFineLocation(context)
        // Bluetooth is checked first, so with Bluetooth off the state is BluetoothDisabled even if
        // the permission is also missing.
        val viewState =
            if (requireBluetoothAdapter().isEnabled) {
                if (hasPermissionAccessFineLocation) {
                    // Ok receives the list field itself, so later additions and removals change
                    // the same list object that observers already hold.
                    ScanStatusViewState.Ok(list, selection)
                } else {
                    ScanStatusViewState.NoPermission
                }
            } else {
                ScanStatusViewState.BluetoothDisabled
            }
        // LiveData setValue must run on the main thread; the EventBus handlers here are delivered
        // there through ThreadMode.MAIN.
        _scanStatusLiveData.value = viewState
    }

    private fun replaceConnectionInstance(
        bleCliqPdConnection: BlePeripheral,
        index: Int
    ) {
        // Replacing at the same index keeps the item's position and swaps in the newer peripheral
        // instance.
        list.removeAt(index)
        list.add(index, BleCliqPdConnectionAdapterItem(bleCliqPdConnection))

        postScanStatusLiveData()
    }

    private fun requireBluetoothAdapter(): BluetoothAdapter {
        return bluetoothManager.adapter
    }

    // ---- Interface implementations

    // PeripheralManager.ManagerListener

    override fun onAdded(connection: BlePeripheral) {
        logger.debug(String.format("onAdded(connection=[%s])", connection))

        val index = getIndexOf(connection)

        // An unknown MAC is appended, and a known one is replaced in place. For example, with an
        // empty list, onAdded(A) makes the size 1 and selects A. A later onAdded(B) makes the size
        // 2 and leaves the selection on A.
        if (index == -1) {
            list.add(BleCliqPdConnectionAdapterItem(connection))
            postScanStatusLiveData()

            // If this is the only entry - select it automatically.
            if (list.size == 1) {
                onPdSelected(connection)
            }
        } else {
            replaceConnectionInstance(connection, index)
        }

        // Registration happens in both branches, so onChanged receives updates from this
        // peripheral.
        connection.addUiListener(this)
    }

    // BlePeripheral.BlePeripheralListener

    override fun onChanged(connection: BlePeripheral) {
        logger.verbose(String.format("onChanged(connection=[%s])", connection))

        val macAddress = connection.macAddress
        val status = connection.rssi

        // Only forwards the MAC and RSSI on the event bus; the list and the LiveData stay
        // unchanged.
        EventBusProvider.post(BlePdStatusUpdated(macAddress, status))
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: CliqKeyStatusUpdated) {
        logger.verbose(String.format("onEvent(event=[%s])", event))

        val key = event.key
        // Only BlePd keys whose MAC the manager still knows cause a full refresh; the peripheral
        // that is looked up serves only as a null check.
        if (key is BlePd) {
            val connection = pdConnectionManager.getPeripheral(key.macAddress)
            if (connection == null) {
                logger.assertion("PD connection was NULL!")
            } else {
                refreshBlePdItems()
            }
        } else {
            logger.warning(
                "Ignoring key status update event for non-BLE PD: %s".format(key)
            )
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: RequestBlePdSelectSucceeded) {
        logger.debug(String.format("onEvent(event=[%s])", event))

        // Stops listening to the chosen peripheral before reporting Done.
        pdConnectionManager.getPeripheral(event.macAddress)?.removeUiListener(this)
        _pdSelectionLiveData.value = BlePdSelectionViewState.Done
    }

    // System - state changes

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: SystemBluetoothDisabled) {
        logger.debug(String.format("onEvent(event=[%s])", event))

        // Scan status depends on both the adapter state and the permission, so each of these
        // events recomputes it.
        postScanStatusLiveData()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: SystemBluetoothEnabled) {
        logger.debug(String.format("onEvent(event=[%s])", event))

        postScanStatusLiveData()
    }

    // permission manager - state changes

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: PermissionAccessFineLocationResponse) {
        logger.debug(String.format("onEvent(event=[%s])", event))

        postScanStatusLiveData()
    }

    // BleCliqPdConnectionSelectionListAdapter.SelectionListener

    override fun onPdSelected(connection: BlePeripheral) {
        logger.debug(String.format("onPdSelected(connection=[%s])", connection))

        // Does not post scan status; the new selection appears in Ok only on the next
        // postScanStatusLiveData call.
        selection = connection
        _pdSelectionLiveData.value = BlePdSelectionViewState.Selected(connection)
    }

    override fun onRemoved(connection: BlePeripheral) {
        logger.debug(String.format("onRemoved(connection=[%s])", connection))

        val index = getIndexOf(connection)
        // Removal and posting happen only for a MAC already in the list, but the UI listener is
        // removed in every case.
        if (index != -1) {
            list.removeAt(index)
            postScanStatusLiveData()
        }

        connection.removeUiListener(this)
    }

    // ---- Public functions

    fun refreshBlePdItems() {
        // Each peripheral from the manager goes through onAdded, which updates or appends it; list
        // entries that the manager no longer reports are not removed here.
        for (connection in getPdConnectionList().all) {
            onAdded(connection)
        }

        // Update state
        val selected = list.firstOrNull()?.pdConnection

        // Assign to our working variable
        selection = selected

        // State
        _pdSelectionLiveData.value =
            if (selected == null) {
                // The selection is then reset to the first list item, which replaces any earlier
                // pick. For example, with list [A, B] and B picked, a refresh gives Selected(A).
                // An empty list gives NotSelected.
                BlePdSelectionViewState.NotSelected
            } else {
                BlePdSelectionViewState.Selected(selected)
            }

        // Finally notify
        postScanStatusLiveData()
    }

    /**
     * Subscribes to both peripheral manager callbacks and EventBus events; unregisterListeners
     * undoes both.
     */
    fun registerListeners() {
        getPdConnectionList().registerUiListener(this)
        EventBusProvider.register(this)
    }

    fun requestPermission(parentActivity: Activity) {
        locationPermissionManager.requestPermissionAccessFineLocation(parentActivity)
    }

    fun unregisterListeners() {
        getPdConnectionList().unregisterUiListener(this)
        EventBusProvider.unregister(this)
    }

    // ---- Inner classes

    sealed class ScanStatusViewState {
        /**
         * postScanStatusLiveData picks exactly one of these states.
         */
        object BluetoothDisabled : ScanStatusViewState()
        object NoPermission : ScanStatusViewState()
        data class Ok(val adapterItems: List<BleCliqPdConnectionAdapterItem>, val selection: BlePeripheral?) : ScanStatusViewState()
    }

    sealed class BlePdSelectionViewState {
        /**
         * NotSelected comes only from a refresh with an empty list, Selected from a pick or a
         * refresh, and Done from RequestBlePdSelectSucceeded.
         */
        object NotSelected : BlePdSelectionViewState()
        data class Selected(val selection: BlePeripheral) : BlePdSelectionViewState()
        object Done : BlePdSelectionViewState()
    }

}
