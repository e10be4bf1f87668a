/*
 * Coordinates connecting to and updating BLE PDs by reacting to event-bus requests and to
 * per-peripheral state callbacks. Construction picks a real peripheral list filtered by the
 * detectable predicate, or an empty stub when the device lacks Bluetooth, then registers the
 * service on the bus. Scan and Bluetooth events attach or detach the list listener. Connect
 * requests pass through tryConnectToBleDevice, which makes an attempt only when Bluetooth is on,
 * no scan runs and no other selected PD is busy. Once a PD is connected, onChanged maps each
 * ConnectionState onto the selected BlePd's status, may start an update automatically and moves on
 * to the next PD. connectionMap remembers the connected peripheral per MAC so that a later
 * disconnect request can reach it.
 */
package com.assaabloy.stg.cliq.go.android.keyupdater.services.ble.pd

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context

import com.assaabloy.stg.cliq.go.android.CliqGoErrorFormatter
import com.assaabloy.stg.cliq.go.android.EventBusProvider
import com.assaabloy.stg.cliq.go.android.R
import com.assaabloy.stg.cliq.go.android.dataprovider.KeyRepository
import com.assaabloy.stg.cliq.go.android.domain.AbstractKeyContainer
import com.assaabloy.stg.cliq.go.android.domain.KeyContainerId
import com.assaabloy.stg.cliq.go.android.domain.UnmodifiableSelectionRepository
import com.assaabloy.stg.cliq.go.android.domain.log.Logger
import com.assaabloy.stg.cliq.go.android.keyupdater.messages.external.CliqKeyStatusUpdated
import com.assaabloy.stg.cliq.go.android.keyupdater.messages.internal.ble.InternalRequestStartScanning
import com.assaabloy.stg.cliq.go.android.keyupdater.messages.internal.ble.RequestStartScanningIfNotBusy
import com.assaabloy.stg.cliq.go.android.keyupdater.messages.internal.ble.RequestStopScanning
import com.assaabloy.stg.cliq.go.android.keyupdater.messages.internal.ble.pd.BlePdRequestConnect
import com.assaabloy.stg.cliq.go.android.keyupdater.messages.internal.ble.pd.BlePdRequestDisconnectAndForget
import com.assaabloy.stg.cliq.go.android.keyupdater.messages.internal.ble.pd.BlePdRequestStartUpdate
import com.assaabloy.stg.cliq.go.android.keyupdater.messages.internal.ble.pd.BlePdStatusUpdated
import com.assaabloy.stg.cliq.go.android.keyupdater.services.BlePd
import com.assaabloy.stg.cliq.go.android.keyupdater.services.BlePdRepositoryFactory
import com.assaabloy.stg.cliq.go.android.keyupdater.state.KeyContainerStatusRegister
import com.assaabloy.stg.cliq.go.android.main.activation.CliqGoKeyUpdateError
import com.assaabloy.stg.cliq.go.android.main.dialog.event.DialogEventBuilder
import com.assaabloy.stg.cliq.go.android.main.dialog.event.ErrorDialogGenerator
import com.assaabloy.stg.cliq.go.android.main.messages.SystemBluetoothDisabled
import com.assaabloy.stg.cliq.go.android.main.messages.SystemBluetoothEnabled
import com.assaabloy.stg.cliq.go.android.main.util.supportsBluetooth
import com.assaabloy.stg.cliq.go.android.main.util.shouldAutoTriggerUpdate
import com.assaabloy.stg.cliq.go.android.session.SessionInformationSingleton

import com.assaabloy.stg.cliq.android.common.util.ContextProvider
import app.cache.notify.MacAddress
import app.ble.scan.BleCliqScanner
import app.ble.cliq.peripheral.ConnectionState
import app.ble.cliq.pairing.BlePeripheral
import app.ble.cliq.pairing.PeripheralManager
import app.ble.cliq.pairing.PeripheralManagerProvider
import app.ble.cliq.pairing.PairedPeripheral
import app.ble.cliq.pairing.ConnectionError
import app.ble.cliq.pairing.ConnectionError.ConnectionErrorType
import ble.pdupdate.PdUpdateOperation
import app.key.MksId
import app.key.MksName

import org.apache.commons.collections4.IterableUtils
import org.apache.commons.collections4.Predicate
import org.apache.commons.collections4.functors.NotPredicate
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import java.util.concurrent.ConcurrentHashMap

/**
 * Shared log format: the first slot is the MAC address, the second the reason the attempt was
 * skipped.
 */
private const val ERROR_MESSAGE_TEMPLATE_CONNECT = "Will not connect to pd with mac address: %s. Reason: %s"

/**
 * Declared open so getNewUpdateOperation can be overridden; it implements the peripheral listener
 * so it can attach itself to each peripheral it connects to.
 */
open class BlePdService : BlePeripheral.BlePeripheralListener {

    companion object {

        private const val TAG = "BlePdService"
    }

    private val logger = Logger(this, TAG)
    private val keyContainerStatusRegister: KeyContainerStatusRegister
    /**
     * Source of peripherals by MAC and of filtered managers; every connection lookup in this class
     * goes through it.
     */
    private val bleCliqPdConnectionManager: PeripheralManagerProvider
    private val listListener: PeripheralManager.ManagerListener
    /**
     * List the list listener is registered on; it holds disconnected paired peripherals, or
     * nothing when Bluetooth is unsupported.
     */
    private val list: PeripheralManager
    private val bleCliqScanner: BleCliqScanner
    /**
     * Written only after a successful connection request and read only by the
     * disconnect-and-forget handler; no entry is ever removed in this class.
     */
    private val connectionMap: MutableMap<MacAddress, BlePeripheral>
    /**
     * Selected PDs keyed by MAC; every state callback and every connect decision looks up the
     * BlePd here.
     */
    private val selectionRepository: UnmodifiableSelectionRepository<MacAddress, BlePd>

    constructor(keyContainerStatusRegister: KeyContainerStatusRegister) {

        this.keyContainerStatusRegister = keyContainerStatusRegister
        bleCliqPdConnectionManager = PeripheralManagerProvider.getInstance()
        listListener = BleCliqPdConnectionListListener()
        // supportsBluetooth chooses between the real filtered manager and the stub; with the stub,
        // the scan and Bluetooth handlers still run but find no peripherals.
        list = if (ContextProvider.getApplicationContext().supportsBluetooth()) {
            bleCliqPdConnectionManager.getManager(
                    BlePdConnectionIsDetectablePredicate())
        } else {
            StubbedBleCliqPdConnectionList()
        }
        bleCliqScanner = BleCliqScanner.getInstance()
        connectionMap = ConcurrentHashMap()
        selectionRepository = BlePdRepositoryFactory.getSelectionRepository()
        // Registered last, once every field has its value.
        EventBusProvider.register(this)
    }

    /**
     * Takes collaborators from the caller, but the peripheral list is still derived from the
     * Bluetooth check. The map argument is copied into a new ConcurrentHashMap, so later writes
     * here do not reach the caller's map.
     */
    private constructor(keyContainerStatusRegister: KeyContainerStatusRegister,
                        bleCliqPdConnectionManager: PeripheralManagerProvider,
                        bleCliqScanner: BleCliqScanner,
                        listListener: PeripheralManager.ManagerListener,
                        connectionMap: Map<MacAddress, BlePeripheral>,
                        selectionRepository: UnmodifiableSelectionRepository<MacAddress, BlePd>) {

        this.keyContainerStatusRegister = keyContainerStatusRegister
        this.bleCliqPdConnectionManager = bleCliqPdConnectionManager
        this.listListener = listListener
        this.list = if (ContextProvider.getApplicationContext().supportsBluetooth()) {
            bleCliqPdConnectionManager.getManager(
                    BlePdConnectionIsDetectablePredicate())
        } else {
            StubbedBleCliqPdConnectionList()
        }
        this.bleCliqScanner = bleCliqScanner
        this.connectionMap = ConcurrentHashMap(connectionMap)
        this.selectionRepository = selectionRepository
        EventBusProvider.register(this)
    }

    /**
     * Lazy filtered view of the list without any PD whose MAC equals the given one; it reflects
     * the list as it is at the time of iteration.
     */
    private fun allExcept(
            list: Iterable<BlePd>, macAddress: MacAddress): Iterable<BlePd> =
            IterableUtils.filteredIterable(list, NotPredicate(BlePdHasMacAddressPredicate(macAddress)))

    /**
     * Makes no connection attempt; it only asks for scanning to stop, and the caller still returns
     * false.
     */
    private fun connectToBleDeviceFailureDueToScanning(macAddress: MacAddress) {

        logger.warning(String.format(ERROR_MESSAGE_TEMPLATE_CONNECT, macAddress,
                "Busy scanning."))
        logger.info("Will now request scanning to be stopped to try to connect to this PD.")
        EventBusProvider.post(RequestStopScanning())
    }

    /**
     * Returns true if connection was known, in range and successfully
     * requested.
     */
    private fun connectToBleDeviceNoValidateState(
            macAddress: MacAddress, connection: BlePeripheral?): Boolean {

        val nextEventToPost: Any

        // An unknown connection, an unpaired one (logged as not in range) and a refused request
        // all end by posting RequestStartScanningIfNotBusy and returning false; only an accepted
        // request returns true, without posting anything.
        if (connection == null) {

            logger.warning(String.format(ERROR_MESSAGE_TEMPLATE_CONNECT,
                    macAddress, "Connection is not known."))
            nextEventToPost = RequestStartScanningIfNotBusy()
        } else if (connection.isPaired) {

            // A false result means the SDK would not start the attempt; nothing is stored and
            // scanning is requested again.
            if (connection.requestDeviceConnection()) {

                // This is the only place in this class that attaches the service as a peripheral
                // listener.
                connection.addListener(this)
                // Must map the MacAddress to the connection object.
                connectionMap[macAddress] = connection
                logger.debug(String.format("Successfully mapped MAC address %s to connection instance: %s",
                        macAddress, connection))
                return true
            } else {

                logger.warning(String.format(ERROR_MESSAGE_TEMPLATE_CONNECT,
                        macAddress, "Failed to initiate connection (CLIQ Connect SDK)."))
                nextEventToPost = RequestStartScanningIfNotBusy()
            }
        } else {

            logger.warning(String.format(ERROR_MESSAGE_TEMPLATE_CONNECT,
                    macAddress, "Connection is not in range."))
            nextEventToPost = RequestStartScanningIfNotBusy()
        }
        EventBusProvider.post(nextEventToPost)
        return false
    }

    /**
     * True when any selected PD other than this MAC fails IsPdIdle; with no other selected PDs the
     * answer is false.
     */
    private fun isAnyPdNotIdleExcept(
            macAddress: MacAddress): Boolean {

        val selectedPds: Iterable<BlePd> =
                selectionRepository.listSelected()
        return IterableUtils.matchesAny(allExcept(selectedPds, macAddress),
                NotPredicate(IsPdIdle()))
    }

    /**
     * Maps a BlePdStatus onto the PD and the bus. DISCONNECTED also clears the CliqKey and records
     * DISCONNECTED in the register. CONNECTING and IDENTIFYING only change the PD state. UPDATING
     * leaves the PD untouched and posts a progress dialog. The remaining status, IDLE, is logged
     * and nothing is posted.
     */
    private fun onBlePdStatusChanged(
            macAddress: MacAddress, pd: BlePd, status: BlePdStatus) {

        val eventToPost: Any
        when (status) {

            BlePdStatus.DISCONNECTED -> {

                pd.status = AbstractKeyContainer.State.DISCONNECTED
                pd.cliqKey = null
                keyContainerStatusRegister.setBlePdStatus(macAddress, BlePdStatus.DISCONNECTED)
                eventToPost = CliqKeyStatusUpdated(pd)
            }
            BlePdStatus.CONNECTING -> {

                pd.status = AbstractKeyContainer.State.CONNECTING
                eventToPost = CliqKeyStatusUpdated(pd)
            }
            BlePdStatus.IDENTIFYING -> {

                pd.status = AbstractKeyContainer.State.IDENTIFYING
                eventToPost = CliqKeyStatusUpdated(pd)
            }
            BlePdStatus.UPDATING -> {

                // The progress dialog is keyed by the MAC string and shows the updating text
                // followed by an ellipsis character.
                eventToPost = DialogEventBuilder()
                        .withKeyId(macAddress.toString())
                        .withText(ContextProvider.getString(R.string.generic_updating) + "\u2026")
                        .buildProgress()
            }
            else -> {

                logger.warning("Ignoring BLE PD status " + status)
                return
            }
        }
        EventBusProvider.post(eventToPost)
    }

    /**
     * Handles CONNECTED in three cases. A PD already IDENTIFIED only gets its key refreshed and an
     * RSSI update. A peripheral reporting isConnected is treated as being updated and is ignored.
     * Otherwise this is the first identification: it stores firmware and key, marks IDLE, may
     * start an update, then looks for the next PD to connect.
     */
    private fun onChangedConnected(
            connection: BlePeripheral,
            macAddress: MacAddress, blePdInRepo: BlePd) {

        // The cast throws if the connected device is not a PairedPeripheral.
        val pd = connection.activeDevice as PairedPeripheral
        if (blePdInRepo.status == AbstractKeyContainer.State.IDENTIFIED) {
            blePdInRepo.cliqKey = pd.key
            EventBusProvider.post(
                    BlePdStatusUpdated(macAddress, connection.rssi))
        } else if (connection.isConnected) {
            logger.debug("PD is being updated. Ignoring...")
        } else {
            blePdInRepo.bleFirmwareVersion = pd.firmwareVersion
            blePdInRepo.cliqKey = pd.key
            blePdInRepo.status = AbstractKeyContainer.State.IDENTIFIED
            keyContainerStatusRegister.setBlePdStatus(macAddress, BlePdStatus.IDLE)

            val singleton = SessionInformationSingleton.getInstance()
            // Session MKS built from the logged-in aaCode and MKS name; only a key whose MksId
            // equals it can be updated automatically.
            val session = MksId(singleton.aaCode, MksName.of(singleton.mksName))

            // cliqKey was just copied from pd.key, so the `!!` requires the device to report a
            // key.
            if (blePdInRepo.cliqKey!!.toMksId() == session) {
                val storedPd = KeyRepository.get(blePdInRepo.cliqKey!!.cliqIdentity)
                // An automatic update needs a key found in the local KeyRepository whose
                // shouldAutoTriggerUpdate is true; it is requested by posting
                // BlePdRequestStartUpdate, which the handler below picks up.
                if (storedPd != null && storedPd.shouldAutoTriggerUpdate()) {
                    EventBusProvider.post(BlePdRequestStartUpdate(macAddress))
                }
            } else {
                logger.warning("Key from a foreign MKS. Will not attempt to update...")
            }


            // Runs whether or not an update was requested, so another selected PD may get a
            // connection attempt right after this one is identified.
            if (!tryConnectToAnyBleDevice()) {
                // Restart scanning to continue to find CLIQ Connect units.
                EventBusProvider.post(RequestStartScanningIfNotBusy())
            }
        }
    }

    /**
     * The first CONNECTING callback just moves the PD to CONNECTING. A repeat while the PD is
     * already CONNECTING is treated as a stall and triggers a fresh attempt through the usual
     * checks.
     */
    private fun onChangedConnecting(connection: BlePeripheral,
                                    macAddress: MacAddress, pd: BlePd, knownStatus: AbstractKeyContainer.State) {

        if (knownStatus == AbstractKeyContainer.State.CONNECTING) {
            // We're stuck in "connecting"
            logger.warning("Possibly stuck in connecting. Will now try to reconnect.")
            tryConnectToBleDevice(macAddress, connection)
        } else {
            onBlePdStatusChanged(macAddress, pd, BlePdStatus.CONNECTING)
        }
    }

    /**
     * On a real change to disconnected, the PD is reset and a reconnect is tried if the checks
     * pass. A repeat callback refreshes RSSI only when the peripheral is paired and is otherwise
     * ignored.
     */
    private fun onChangedDisconnected(
            connection: BlePeripheral, macAddress: MacAddress,
            pd: BlePd, knownStatus: AbstractKeyContainer.State) {

        if (knownStatus != AbstractKeyContainer.State.DISCONNECTED) {

            onBlePdStatusChanged(macAddress, pd, BlePdStatus.DISCONNECTED)
            tryConnectToBleDevice(macAddress, connection)
        } else if (connection.isPaired) {

            // Post a status update since it may not have been in range.
            EventBusProvider.post(
                    BlePdStatusUpdated(connection.macAddress, connection.rssi))
        } else {

            logger.verbose("Still disconnected and not in range. Ignoring...")
        }
    }

    /**
     * The first IDENTIFYING callback changes the PD state; repeats only refresh the RSSI.
     */
    private fun onChangedIdentifying(connection: BlePeripheral,
                                     macAddress: MacAddress, pd: BlePd, knownStatus: AbstractKeyContainer.State) {

        if (knownStatus == AbstractKeyContainer.State.IDENTIFYING) {

            // ...nothing to see here (for now). Just update the RSSI for
            // whatever's left.
            EventBusProvider.post(
                    BlePdStatusUpdated(macAddress, connection.rssi))
        } else {
            onBlePdStatusChanged(macAddress, pd, BlePdStatus.IDENTIFYING)
        }
    }

    /**
     * Looks up the system BluetoothManager through ContextProvider and returns its adapter; the
     * only caller uses it right away for isEnabled.
     */
    private fun requireBluetoothAdapter(): BluetoothAdapter {

        val bluetoothManager = ContextProvider
                .getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        return bluetoothManager.adapter // TODO Handle null value
    }

    /**
     * @return Whether successfully connected.
     */
    private fun tryConnectToBleDevice(macAddress: MacAddress,
                                      connection: BlePeripheral?): Boolean {

        // Checks run in order: Bluetooth enabled, no scan in progress, every other selected PD
        // idle. Only when all of them pass is a connection attempted and its result returned. Each
        // failed check logs and returns false, and only the scanning case posts a request, to stop
        // scanning.
        val bluetoothAdapter = requireBluetoothAdapter()
        if (bluetoothAdapter.isEnabled) {

            if (bleCliqScanner.isScanning) {

                connectToBleDeviceFailureDueToScanning(macAddress)
            } else if (isAnyPdNotIdleExcept(macAddress)) {

                logger.warning(String.format(ERROR_MESSAGE_TEMPLATE_CONNECT,
                        macAddress, "Another PD is busy."))
            } else {

                return connectToBleDeviceNoValidateState(macAddress, connection)
            }
        } else {
            logger.warning(String.format(ERROR_MESSAGE_TEMPLATE_CONNECT,
                    macAddress, "Bluetooth is not enabled."))
        }
        return false
    }

    /**
     * Overridable factory for the update operation; with a remoteUrl it uses the four-argument
     * constructor, otherwise the one without a URL. The only caller in this class passes null.
     */
    open fun getNewUpdateOperation(
            context: Context,
            connection: BlePeripheral,
            cb: BleCliqPdUpdateOperationListener,
            remoteUrl: String?): PdUpdateOperation {

        return if (remoteUrl != null) {

            PdUpdateOperation(context,  connection, remoteUrl, cb)
        } else {

            PdUpdateOperation(context, connection, cb)
        }
    }

    /**
     * Entry point for per-peripheral state changes. A MAC not in the selection has the listener
     * removed, so no further callbacks arrive from it. Otherwise the state is dispatched together
     * with the PD's status as read before any handler changes it. DISCONNECTING is only logged;
     * PAIRING or any other state throws UnsupportedOperationException.
     */
    override fun onChanged(connection: BlePeripheral) {

        logger.debug(String.format("onChanged(connection=[%s])", connection))
        val macAddress = connection.macAddress

        val knownPd = selectionRepository.getSelected(macAddress)
        if (knownPd == null) {

            logger.warning("Event for unknown PD. Unregistering listener + ignoring...")
            connection.removeListener(this)
        } else {

            val state = connection.state
            when (state) {

                ConnectionState.DISCONNECTED ->
                    onChangedDisconnected(connection, macAddress,
                            knownPd, knownPd.status)

                ConnectionState.CONNECTING ->
                    onChangedConnecting(connection, macAddress,
                            knownPd, knownPd.status)

                ConnectionState.IDENTIFYING ->
                    onChangedIdentifying(connection, macAddress,
                            knownPd, knownPd.status)

                ConnectionState.CONNECTED ->
                    onChangedConnected(connection, macAddress, knownPd)

                ConnectionState.DISCONNECTING ->
                    logger.verbose("Ignoring new state " + ConnectionState.DISCONNECTING)

                ConnectionState.PAIRING -> throw UnsupportedOperationException("Unsupported state: " + state)

                else -> throw UnsupportedOperationException("Unsupported state: " + state)
            }
        }
    }

    /**
     * Only BROKEN_KEY and BLE_TIMEOUT are handled, each mapped to its own dialog title; both use
     * the PD's container id and the simply formatted error as details. Any other type throws
     * UnsupportedOperationException, and the PD status is never changed here.
     */
    override fun onConnectionError(connection: BlePeripheral, error: ConnectionError) {

        logger.warning(String.format("onConnectionError(connection=[%s],error=[%s])", connection, error))
        val macAddress = connection.macAddress
        val networkData = CliqGoErrorFormatter.simpleFormat(error)

        val keyId: KeyContainerId
        val titleResId: Int
        when (error.type) {

            ConnectionErrorType.BROKEN_KEY -> {

                keyId = KeyContainerId.forBlePd(macAddress)
                titleResId = R.string.error_key_broken
            }

            ConnectionErrorType.BLE_TIMEOUT -> {

                keyId = KeyContainerId.forBlePd(macAddress)
                titleResId = R.string.error_key_timeout
            }
            else -> throw UnsupportedOperationException("Unknown error!")
        }
        val dialogEvent = ErrorDialogGenerator.createDialogEvent(
                keyId, titleResId, networkData)
        EventBusProvider.post(dialogEvent)
    }

    /**
     * Starts listening for list changes, then replays every peripheral already in the list through
     * onAdded, so devices present before registration are announced too; with the stub list
     * nothing is replayed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: InternalRequestStartScanning) {

        logger.debug(String.format("onEvent(event=[%s])", event))

        list.registerBackgroundListener(listListener)

        for (pdConnection in list.all) {

            listListener.onAdded(pdConnection)
        }
    }

    /**
     * Only detaches the list listener; the scanner itself is not touched here.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: RequestStopScanning) {

        logger.debug(String.format("onEvent(event=[%s])", event))

        // No longer need to bother about scanning for BLE devices.
        list.unregisterBackgroundListener(listListener)
    }

    /**
     * The scan is stopped first because tryConnectToBleDevice refuses to connect while the scanner
     * reports scanning. A null peripheral leads to the "not known" branch.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: BlePdRequestConnect) {

        logger.debug(String.format("onEvent(event=[%s])", event))

        logger.info("Will now disable scanning.")
        bleCliqScanner.stopScan()

        val macAddress = event.macAddress
        tryConnectToBleDevice(macAddress,
                bleCliqPdConnectionManager.getPeripheral(macAddress))
    }

    /**
     * Uses connectionMap, not the peripheral manager, so only a PD connected through this service
     * can be disconnected; its map entry stays after disconnecting.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: BlePdRequestDisconnectAndForget) {

        logger.debug(String.format("onEvent(event=[%s])", event))

        val macAddress = event.macAddress
        logger.info("About to disconnect and forget PD with mac address: " +
                macAddress)

        val connection = connectionMap[macAddress]
        if (connection == null) {

            logger.warning("Request to disconnect and forget with missing connection. Ignoring...")
        } else {

            connection.disconnect()
            connection.removeListener(this)
        }
    }

    /**
     * A missing peripheral throws IllegalStateException, and an unselected MAC throws through
     * `!!`. When the operation starts, the register and the PD get UPDATING, which posts the
     * progress dialog. If start returns false, a BUSY error dialog is posted and the status is
     * unchanged. Each update gets a new listener that shares this service's status register.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: BlePdRequestStartUpdate) {

        logger.debug(String.format("onEvent(event=[%s])", event))

        val macAddress = event.macAddress
        val connection = bleCliqPdConnectionManager.getPeripheral(macAddress)
                ?: throw IllegalStateException("Request to update with a missing connection")

        val context = ContextProvider.getApplicationContext()
        val selectedBlePd = selectionRepository.getSelected(macAddress)!!

        if (getNewUpdateOperation(context, connection,
                        BleCliqPdUpdateOperationListener(
                                keyContainerStatusRegister), null).start()) {

            val status = BlePdStatus.UPDATING

            keyContainerStatusRegister.setBlePdStatus(macAddress, status)
            onBlePdStatusChanged(macAddress, selectedBlePd, status)
        } else {

            logger.warning("Operation cannot be started. Busy?")

            val keyId = KeyContainerId.forBlePd(macAddress)
            EventBusProvider.post(
                    ErrorDialogGenerator.createDialogEvent(keyId,
                            R.string.error_operation_cannot_be_started,
                            CliqGoErrorFormatter.simpleFormat(
                                    CliqGoKeyUpdateError(CliqGoKeyUpdateError.Reason.BUSY))))
        }
    }

    /**
     * Detaches the list listener and moves every selected PD that is AVAILABLE to DISCONNECTED,
     * posting one status event each; PDs in other states keep their status.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: SystemBluetoothDisabled) {

        logger.debug(String.format("onEvent(event=[%s])", event))
        list.unregisterBackgroundListener(listListener)

        val pdListCopy = selectionRepository.listSelected()
        val iterator = pdListCopy.iterator()

        while (iterator.hasNext()) {
            val pd = iterator.next()
            if (pd.status === AbstractKeyContainer.State.AVAILABLE) {
                pd.status = AbstractKeyContainer.State.DISCONNECTED
                EventBusProvider.post(CliqKeyStatusUpdated(pd))
            }
        }
    }

    /**
     * Same registration and replay as the start-scanning handler, so PDs already listed are
     * reported again once Bluetooth is back.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: SystemBluetoothEnabled) {

        logger.debug(String.format("onEvent(event=[%s])", event))

        list.registerBackgroundListener(listListener)

        for (pd in list.all) {

            listListener.onAdded(pd)
        }
    }

    /**
     * Will check if connection to any PD can be started.
     * Conditions: Not already scanning for BLE devices. No pd is busy. A
     * connection can be found to any one selected PD.
     */
    fun tryConnectToAnyBleDevice(): Boolean {

        // Takes the first selected PD that passes IsReadyForConnecting. With no selected PDs or no
        // match it returns false without posting anything, leaving any scanning request to the
        // caller.
        val pdListCopy = selectionRepository.listSelected()
        // Determine which key container that can be used.
        val pd = IterableUtils.find(pdListCopy, IsReadyForConnecting(pdListCopy))
        if (pd == null) {
            logger.warning("No pd found that is OK to connect to.")
            return false
        }
        val macAddress = pd.macAddress
        return tryConnectToBleDevice(macAddress, bleCliqPdConnectionManager.getPeripheral(macAddress))
    }

    /**
     * Idle means no peripheral is known for the MAC, or the peripheral is not connected and the PD
     * status reports notBusy. Null counts as not idle, so a null entry makes isAnyPdNotIdleExcept
     * report busy.
     */
    private inner class IsPdIdle : Predicate<BlePd> {

        override fun evaluate(pd: BlePd?): Boolean {

            if (pd == null) {
                return false
            }
            val connection = bleCliqPdConnectionManager.getPeripheral(pd.macAddress)

            return connection == null || !connection.isConnected && pd.status.notBusy()
        }
    }

    /**
     * True only when exactly one peripheral matches the PD's MAC, that peripheral is not
     * connected, and the PD's status is not ready for connecting; zero or several matches give
     * false.
     */
    private inner class IsPdOkToConnectTo : Predicate<BlePd> {

        override fun evaluate(pd: BlePd?): Boolean {

            if (pd == null) {
                return false
            }

            val connectionList = bleCliqPdConnectionManager.getManager(
                    BlePdConnectionHasMacAddressPredicate(pd.macAddress))
            val many = connectionList.all

            return many.size == 1 &&
                    many.iterator().next().isConnected.not() &&
                    pd.status.isReadyForConnecting.not()
        }
    }

    /**
     * A PD qualifies when its own status is ready for connecting and no other PD in the given list
     * passes IsPdOkToConnectTo; the list is the same snapshot that tryConnectToAnyBleDevice
     * searches.
     */
    private inner class IsReadyForConnecting
    constructor(private val list: Iterable<BlePd>)
        : Predicate<BlePd> {

        // Created once per IsReadyForConnecting; it asks the peripheral manager for a filtered
        // manager on every evaluation.
        private val isOkPredicate: Predicate<BlePd> = IsPdOkToConnectTo()

        override fun evaluate(pd: BlePd?): Boolean {

            if (pd == null) {
                return false
            }
            return pd.status.isReadyForConnecting &&
                    !IterableUtils.matchesAny(allExcept(list, pd.macAddress), isOkPredicate)
        }
    }

    /**
     * Exposes the private constructor so every collaborator, including the map and the list
     * listener, can be supplied from outside.
     */
    object CallFromTestsOnly {

        @JvmStatic
        fun newInstance(keyContainerStatusRegister: KeyContainerStatusRegister,
                        bleCliqPdConnectionManager: PeripheralManagerProvider,
                        bleCliqScanner: BleCliqScanner,
                        listListener: PeripheralManager.ManagerListener,
                        connectionMap: Map<MacAddress, BlePeripheral>,
                        selectionRepository: UnmodifiableSelectionRepository<MacAddress, BlePd>):
                BlePdService {

            return BlePdService(keyContainerStatusRegister, bleCliqPdConnectionManager, bleCliqScanner, listListener, connectionMap, selectionRepository)
        }
    }
}
