/*
 * A single shared instance listens on the event bus and keeps the BLE and USB programming-device
 * (PD) repositories in step with scan results, selection requests and removal requests. It then
 * posts follow-up events to connect, update or report on those devices. Scan events add new
 * entries, status events recompute a BLE entry's status from the peripheral manager, and a connect
 * request goes out only for a selected entry whose status is ready for connecting. Key edits start
 * an update on whichever PD currently holds the key. The constructor registers a BLE scan receiver
 * and subscribes to the bus, so the instance must exist (via getInstance or init) before these
 * events are posted.
 */
package com.assaabloy.stg.cliq.go.android.keyupdater.services

import com.assaabloy.stg.cliq.go.android.EventBusProvider
import com.assaabloy.stg.cliq.go.android.R
import com.assaabloy.stg.cliq.go.android.domain.AbstractKeyContainer
import com.assaabloy.stg.cliq.go.android.domain.BleIdentity
import com.assaabloy.stg.cliq.go.android.domain.KeyContainerId
import com.assaabloy.stg.cliq.go.android.domain.KeyDto
import com.assaabloy.stg.cliq.go.android.domain.log.Logger
import com.assaabloy.stg.cliq.go.android.keyupdater.messages.external.CliqKeyStatusUpdated
import com.assaabloy.stg.cliq.go.android.keyupdater.messages.external.KeyContainerSelected
import com.assaabloy.stg.cliq.go.android.keyupdater.messages.external.RepositoriesReloaded
import com.assaabloy.stg.cliq.go.android.keyupdater.messages.external.RequestPdRemovalSucceeded
import com.assaabloy.stg.cliq.go.android.keyupdater.messages.external.RequestRepositoriesReload
import com.assaabloy.stg.cliq.go.android.keyupdater.messages.external.ble.pd.RequestBlePdRemoval
import com.assaabloy.stg.cliq.go.android.keyupdater.messages.external.ble.pd.RequestBlePdSelect
import com.assaabloy.stg.cliq.go.android.keyupdater.messages.external.ble.pd.RequestBlePdSelectSucceeded
import com.assaabloy.stg.cliq.go.android.keyupdater.messages.internal.ble.InternalRequestStartScanning
import com.assaabloy.stg.cliq.go.android.keyupdater.messages.internal.ble.RequestStartScanningIfNotBusy
import com.assaabloy.stg.cliq.go.android.keyupdater.messages.internal.ble.SuggestDisableBluetooth
import com.assaabloy.stg.cliq.go.android.keyupdater.messages.internal.ble.pd.BlePdRequestConnect
import com.assaabloy.stg.cliq.go.android.keyupdater.messages.internal.ble.pd.BlePdRequestDisconnectAndForget
import com.assaabloy.stg.cliq.go.android.keyupdater.messages.internal.ble.pd.BlePdRequestStartUpdate
import com.assaabloy.stg.cliq.go.android.keyupdater.messages.internal.ble.pd.BlePdScanFound
import com.assaabloy.stg.cliq.go.android.keyupdater.messages.internal.ble.pd.BlePdStatusUpdated
import com.assaabloy.stg.cliq.go.android.keyupdater.messages.internal.ble.pd.BlePdUpdateSucceeded
import com.assaabloy.stg.cliq.go.android.keyupdater.messages.internal.usb.pd.RequestUsbPdRemoval
import com.assaabloy.stg.cliq.go.android.keyupdater.messages.internal.usb.pd.UsbPdRequestConnect
import com.assaabloy.stg.cliq.go.android.keyupdater.messages.internal.usb.pd.UsbPdRequestStartUpdate
import com.assaabloy.stg.cliq.go.android.keyupdater.messages.internal.usb.pd.UsbPdScanFound
import com.assaabloy.stg.cliq.go.android.keyupdater.messages.internal.usb.pd.UsbPdUpdateSucceeded
import com.assaabloy.stg.cliq.go.android.keyupdater.services.ble.BleService
import com.assaabloy.stg.cliq.go.android.keyupdater.services.ble.pd.BlePdService
import com.assaabloy.stg.cliq.go.android.keyupdater.services.ble.receivers.BleScanningStatusBroadcastReceiver
import com.assaabloy.stg.cliq.go.android.keyupdater.services.ble.receivers.BleScanningStatusBroadcastReceiverListener
import com.assaabloy.stg.cliq.go.android.keyupdater.services.usb.pd.UsbPdService
import com.assaabloy.stg.cliq.go.android.keyupdater.state.ConnectedDeviceRegister
import com.assaabloy.stg.cliq.go.android.keyupdater.state.KeyContainerStatusRegister
import com.assaabloy.stg.cliq.go.android.main.dialog.event.DialogEventBuilder
import com.assaabloy.stg.cliq.go.android.main.keys.messages.EditBulkKeyPositiveResult
import com.assaabloy.stg.cliq.go.android.main.keys.messages.EditKeyPositiveResult
import com.assaabloy.stg.cliq.go.android.main.messages.SuggestRestartBluetooth
import com.assaabloy.stg.cliq.go.android.main.util.shouldAutoTriggerUpdate

import app.ble.cliq.pairing.PeripheralManagerProvider
import app.ble.cliq.peripheral.ConnectionState
import app.cache.notify.MacAddress
import com.assaabloy.stg.cliq.android.common.util.ContextProvider
import app.platform.Clock

import org.apache.commons.collections4.IterableUtils
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * The constructor is private, so instances come only from getInstance or
 * CallFromTestsOnly.getNewInstance. The defaults pull shared providers and repository factories.
 * The same keyContainerStatusRegister is handed to both PD services and to
 * connectedDeviceRegister, so all three work on one register.
 */
open class AvailableKeyService private constructor(
    keyContainerStatusRegister: KeyContainerStatusRegister = KeyContainerStatusRegister(),
    private val bleCliqPdConnectionManager: PeripheralManagerProvider = PeripheralManagerProvider.getInstance(),
    private val bleService: BleService = BleService(),
    private val blePdService: BlePdService = BlePdService(keyContainerStatusRegister),
    private val usbPdService: UsbPdService = UsbPdService(keyContainerStatusRegister),
    private val blePdRepository: ModifiableRepository<MacAddress, BlePd> = BlePdRepositoryFactory.getModifiableRepository(),
    private val blePdSelectionRepository: ModifiableSelectionRepository<MacAddress, BlePd> = BlePdRepositoryFactory.getModifiableSelectionRepository(),
    private val usbPdRepository: ModifiableRepository<String, UsbPd> = UsbPdRepositoryFactory.getModifiableRepository()
) {

    companion object {
        private const val TAG = "AvailableKeyService"

        /**
         * Lazily created singleton; CallFromTestsOnly can replace it or clear it.
         */
        private var instance: AvailableKeyService? = null

        @JvmStatic
        @Synchronized
        fun getInstance(): AvailableKeyService {
            if (instance == null) {
                instance =
                    AvailableKeyService()
            }
            return instance!!
        }

        /**
         * Forces construction early so the bus subscriptions and the scan receiver are active
         * before any event is posted.
         */
        @JvmStatic
        fun init() {
            getInstance()
        }

        /**
         * Resolves string resources through ContextProvider, which the static helpers need because
         * they have no Context of their own.
         */
        private fun getString(resId: Int): String {
            return ContextProvider.getString(resId)
        }
    }

    /**
     * setInstance changes what getInstance returns, and resetInstance makes the next getInstance
     * build a fresh instance.
     */
    object CallFromTestsOnly {
        @JvmStatic
        fun setInstance(availableKeyService: AvailableKeyService?) {
            instance = availableKeyService
        }

        @JvmStatic
        fun resetInstance() {
            instance = null
        }

        /**
         * Builds an instance with the given collaborators without storing it as the singleton. Its
         * init block still runs, so it also registers a receiver and subscribes to the bus.
         */
        @JvmStatic
        fun getNewInstance(
            keyContainerStatusRegister: KeyContainerStatusRegister,
            bleCliqPdConnectionManager: PeripheralManagerProvider,
            bleService: BleService,
            blePdService: BlePdService,
            usbPdService: UsbPdService,
            blePdRepository: ModifiableRepository<MacAddress, BlePd>,
            blePdSelectionRepo: ModifiableSelectionRepository<MacAddress, BlePd>,
            usbPdRepository: ModifiableRepository<String, UsbPd>
        ): AvailableKeyService {
            return AvailableKeyService(
                keyContainerStatusRegister,
                bleCliqPdConnectionManager,
                bleService,
                blePdService,
                usbPdService,
                blePdRepository,
                blePdSelectionRepo,
                usbPdRepository
            )
        }
    }

    private val logger = Logger(this, TAG)

    /**
     * Built on the same status register as the PD services, so connection lookups see the same
     * container states they write.
     */
    open val connectedDeviceRegister =
        ConnectedDeviceRegister(keyContainerStatusRegister)
    /**
     * Five seconds, expressed in milliseconds; open so a subclass can override it.
     */
    open val stateTransitionTimeInMillis = 5_000

    /**
     * These side effects run once per constructed instance: the scan-status listener goes in
     * first, then the bus subscription, then the register's onCreate.
     */
    init {
        BleScanningStatusBroadcastReceiver.buildAndRegister(
            BleScanningStatusBroadcastReceiverListenerImpl()
        )
        EventBusProvider.register(this)
        keyContainerStatusRegister.onCreate()
    }

    /**
     * Returns true as soon as one container is in a connecting, OAD, pairing, paired or
     * identifying state; an empty iterable gives false. For example, statuses [AVAILABLE, PAIRING]
     * give true, and [AVAILABLE, DISCONNECTED] give false.
     */
    @Suppress("UNUSED_PARAMETER", "unused")
    private fun <T : AbstractKeyContainer> isAnyBusy(keyContainers: Iterable<T>): Boolean {
        return IterableUtils.matchesAny(keyContainers) {
            return@matchesAny when (it.status) {
                AbstractKeyContainer.State.CONNECTING,
                AbstractKeyContainer.State.OAD_CONNECTING,
                AbstractKeyContainer.State.OAD_UPGRADING,
                AbstractKeyContainer.State.PAIRING,
                AbstractKeyContainer.State.PAIRED,
                AbstractKeyContainer.State.IDENTIFYING,
                -> true
                else -> false
            }
        }
    }

    /**
     * Checks the actual link rather than the stored status: a PD counts as busy when the
     * peripheral manager knows its MAC address and reports it connected. Null entries are skipped,
     * and an empty list gives false.
     */
    private fun isAnyPdOperationRunning(allPds: List<BlePd?>): Boolean {
        for (pd in allPds) {
            if (pd == null) {
                continue
            }

            val n = bleCliqPdConnectionManager.getPeripheral(pd.macAddress)
            if (n != null && n.isConnected) {
                return true
            }
        }
        return false
    }

    /**
     * Picks the removal path from the id's kind. The success event is posted only when something
     * was actually removed; an absent entry or an unknown id returns without posting anything.
     */
    private fun removePd(id: KeyContainerId) {
        val e: RequestPdRemovalSucceeded =
            if (id.isForBlePd) {
                val macAddress = id.macAddress
                if (!blePdSelectionRepository.containsSelected(macAddress)) {
                    return
                }
                val blePd = blePdSelectionRepository.nullSafeGetSelected(macAddress)
                // The non-null assertion relies on containsSelected having just returned true for
                // this address. The object is marked DISCONNECTED before it leaves the selection.
                blePd!!.status = AbstractKeyContainer.State.DISCONNECTED
                blePdSelectionRepository.removeSelected(macAddress)
                // Asks over the bus for the device to be disconnected and forgotten. The USB
                // branch posts no such event and only drops the repository entry.
                EventBusProvider.post(BlePdRequestDisconnectAndForget(macAddress))
                RequestPdRemovalSucceeded(id)
            } else if (id.isForUsbPd) {
                val serialNumber = id.serialNumber
                if (!usbPdRepository.contains(serialNumber)) {
                    return
                }
                usbPdRepository.remove(serialNumber)
                RequestPdRemovalSucceeded(id)
            } else {
                logger.warning("Unknown id. Ignoring...")
                return
            }
        EventBusProvider.post(e)
    }

    /**
     * BLE is checked before USB, and both paths also require shouldAutoTriggerUpdate. A connected
     * key that should not auto-update therefore falls through to the log-and-return branch, and
     * nothing is posted.
     */
    private fun updateIfConnectedAndNeedsUpdate(key: KeyDto) {
        val m: Any
        if (
            connectedDeviceRegister.isKeyConnectedOverBlePd(key.cliqIdentity) &&
            key.shouldAutoTriggerUpdate()
        ) {
            // The non-null assertion assumes the register returns an id whenever
            // isKeyConnectedOverBlePd is true; a null here would throw.
            val connectedContainerId: KeyContainerId =
                connectedDeviceRegister.getKeyContainerIdForKey(key.cliqIdentity)!!
            val macAddress = connectedContainerId.macAddress
            logger.info(
                String.format("Update BLE PD %s", macAddress)
            )
            m = BlePdRequestStartUpdate(macAddress)
        } else if (
            connectedDeviceRegister.isKeyConnectedOverUsbPd(key.cliqIdentity) &&
            key.shouldAutoTriggerUpdate()
        ) {
            // The same assumption holds for the USB lookup after isKeyConnectedOverUsbPd returns
            // true.
            val connectedContainerId: KeyContainerId =
                connectedDeviceRegister.getKeyContainerIdForKey(key.cliqIdentity)!!
            val serialNumber = connectedContainerId.serialNumber
            logger.info(
                String.format("Update USB PD %s", serialNumber)
            )
            m = UsbPdRequestStartUpdate(serialNumber)
        } else {
            logger.verbose("There is no connected programming device to update it. Igoring...")
            return
        }
        EventBusProvider.post(m)
    }

    //-----------------------------------------------------------------
    // Event handling
    //-----------------------------------------------------------------

    @Subscribe(threadMode = ThreadMode.MAIN)
    @Suppress("UNUSED_PARAMETER", "unused")
    fun onEvent(event: RequestRepositoriesReload) {
        // Runs on the main thread. RepositoriesReloaded is posted only after both repositories
        // have reloaded, so its subscribers see the fresh data.
        logger.debug(String.format("onEvent(event=[%s])", event))
        blePdRepository.reload()
        usbPdRepository.reload()
        EventBusProvider.post(RepositoriesReloaded())
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    @Suppress("UNUSED_PARAMETER", "unused")
    fun onEvent(event: RequestBlePdRemoval) {
        logger.debug(String.format("onEvent(event=[%s])", event))
        // Runs on a background thread and shares the removal logic with the USB handler by
        // wrapping the MAC address in a BLE container id.
        val id = KeyContainerId.forBlePd(event.getMacAddress())
        removePd(id)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    @Suppress("UNUSED_PARAMETER", "unused")
    fun onEvent(event: RequestBlePdSelect) {
        // The cast expects the repository to hold a BlePd for this address; any other result
        // throws a ClassCastException. Selecting is idempotent: the PD is added once, but both
        // success and selected events are posted on every request.
        logger.debug(String.format("onEvent(event=[%s])", event))
        val macAddress = event.macAddress
        val blePd = blePdRepository.nullSafeGet(macAddress) as BlePd

        if (!blePdSelectionRepository.containsSelected(macAddress)) {
            blePdSelectionRepository.addSelected(blePd)
        }

        EventBusProvider.post(RequestBlePdSelectSucceeded(macAddress))
        EventBusProvider.post(KeyContainerSelected.blePd(macAddress))

        // A connect request goes out only when the current status allows it; otherwise the PD
        // stays selected and only a warning is logged.
        if (blePd.status.isReadyForConnecting) {
            EventBusProvider.post(BlePdRequestConnect(macAddress))
        } else {
            logger.warning(
                String.format(
                    "Not in a state to start a new connection attempt to PD " +
                        "(mac address=[%s], status=[%s]). Ignoring...",
                    macAddress, blePd.status
                )
            )
        }
    }

    /**
     * ASYNC delivery keeps the peripheral-manager queries off both the main thread and the posting
     * thread. Scanning starts only when no selected PD is busy by status and none has a live link.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    @Suppress("UNUSED_PARAMETER", "unused")
    fun onEvent(event: RequestStartScanningIfNotBusy) {
        logger.debug(String.format("onEvent(event=[%s])", event))
        val allPds = blePdSelectionRepository.listSelected()
        if (isAnyBusy(allPds) || isAnyPdOperationRunning(allPds)) {
            logger.debug("Ignoring request to start scanning since some devices are busy.")
        } else {
            EventBusProvider.post(InternalRequestStartScanning())
        }
    }

    /**
     * Turns the internal suggestion into SuggestRestartBluetooth for the main-screen subscribers.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    @Suppress("UNUSED_PARAMETER")
    fun onEvent(event: SuggestDisableBluetooth) {
        logger.debug(String.format("onEvent(event=[%s])", event))
        EventBusProvider.post(SuggestRestartBluetooth())
    }

    /**
     * A duplicate MAC address throws, so this event is expected only for addresses not yet in the
     * repository.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    @Suppress("UNUSED_PARAMETER", "unused")
    fun onEvent(event: BlePdScanFound) {
        logger.debug(String.format("onEvent(event=[%s])", event))
        if (blePdRepository.contains(event.macAddress)) {
            throw IllegalStateException("PD already exists in repository")
        }

        val identity = BleIdentity(
            event.macAddress.toString(),
            event.name,
            event.rssi
        )

        val pd = BlePd(identity)
        // An out-of-range RSSI forces DISCONNECTED. Otherwise a new PD whose initial status is
        // DISCONNECTED becomes AVAILABLE, and any other initial status is kept.
        if (BleIdentity.isOutOfRange(event.rssi)) {
            pd.status = AbstractKeyContainer.State.DISCONNECTED
        } else if (pd.status == AbstractKeyContainer.State.DISCONNECTED) {
            pd.status = AbstractKeyContainer.State.AVAILABLE
        }
        // The observation time is stamped before the PD is added and announced, so subscribers to
        // CliqKeyStatusUpdated see a current value.
        pd.lastObserved = Clock.currentMillis()
        blePdRepository.add(pd)
        EventBusProvider.post(CliqKeyStatusUpdated(pd))
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    @Suppress("UNUSED_PARAMETER", "unused")
    fun onEvent(event: BlePdStatusUpdated) {
        logger.debug(String.format("onEvent(event=[%s])", event))
        val macAddress = event.macAddress
        val pd = blePdRepository.nullSafeGet(macAddress) as BlePd

        // Timestamp and RSSI are refreshed on every status event, whatever status results below.
        pd.lastObserved = Clock.currentMillis()
        pd.rssi = event.rssi

        val peripheral =
            bleCliqPdConnectionManager.getPeripheral(macAddress)

        // A PD is AVAILABLE while its peripheral is known, paired (in range) and its link is
        // DISCONNECTED. Every other case sets DISCONNECTED.
        pd.status =
            if ((peripheral != null) && peripheral.isPaired &&
                (peripheral.state == ConnectionState.DISCONNECTED)
            ) {
                AbstractKeyContainer.State.AVAILABLE
            } else {
                AbstractKeyContainer.State.DISCONNECTED
            }

        // Only a selected PD gets a connect request; the status update itself is always posted
        // first.
        val isActiveContainer: Boolean = blePdSelectionRepository.containsSelected(macAddress)

        EventBusProvider.post(CliqKeyStatusUpdated(pd))

        if (isActiveContainer && pd.status.isReadyForConnecting) {
            EventBusProvider.post(BlePdRequestConnect(macAddress))
        } else if (isActiveContainer) {
            logger.warning(
                String.format(
                    "Not in a state to start a new connection attempt to PD " +
                        "(mac address=[%s], status=[%s]). Ignoring...",
                    macAddress, pd.status
                )
            )
        } else {
            logger.verbose(
                String.format(
                    "PD (mac address=[%s]) is not selected. Ignoring...",
                    macAddress
                )
            )
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    @Suppress("UNUSED_PARAMETER", "unused")
    fun onEvent(event: BlePdUpdateSucceeded) {
        logger.debug(String.format("onEvent(event=[%s])", event))
        val macAddress = event.macAddress
        val pd = blePdRepository.nullSafeGet(macAddress) as BlePd

        // A successful update leaves the PD IDENTIFIED. The status change is posted before the
        // success dialog, which is keyed by the MAC address as text.
        pd.status = AbstractKeyContainer.State.IDENTIFIED
        EventBusProvider.post(CliqKeyStatusUpdated(pd))

        EventBusProvider.post(
            DialogEventBuilder()
                .withKeyId(macAddress.toString())
                .withText(getString(R.string.device_key_update_succeeded))
                .buildSuccess()
        )
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    @Suppress("UNUSED_PARAMETER", "unused")
    fun onEvent(event: RequestUsbPdRemoval) {
        logger.debug(String.format("onEvent(event=[%s])", event))
        // Runs on a background thread, wrapping the serial number in a USB container id for the
        // shared removal logic.
        val id = KeyContainerId.forUsbPd(event.serialNumber)
        removePd(id)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    @Suppress("UNUSED_PARAMETER", "unused")
    fun onEvent(event: UsbPdScanFound) {
        logger.debug(String.format("onEvent(event=[%s])", event))
        val serialNumber = event.serialNumber
        // As with BLE scans, a duplicate serial number throws.
        if (usbPdRepository.contains(serialNumber)) {
            throw IllegalStateException("PD already exists in repository")
        }
        val pd = UsbPd(serialNumber)
        usbPdRepository.add(pd)
        // Unlike a BLE scan result, a new USB PD is selected and sent a connect request at once,
        // with no readiness check.
        EventBusProvider.post(KeyContainerSelected.usbPd(serialNumber))
        EventBusProvider.post(UsbPdRequestConnect(serialNumber))
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    @Suppress("UNUSED_PARAMETER", "unused")
    fun onEvent(event: UsbPdUpdateSucceeded) {
        logger.debug(String.format("onEvent(event=[%s])", event))
        val serialNumber = event.serialNumber
        // The cast expects a UsbPd for this serial number. The success dialog is keyed by the PD's
        // serial number instead of a MAC address.
        val pd = usbPdRepository.nullSafeGet(serialNumber) as UsbPd
        pd.status = AbstractKeyContainer.State.IDENTIFIED
        EventBusProvider.post(CliqKeyStatusUpdated(pd))

        EventBusProvider.post(
            DialogEventBuilder()
                .withKeyId(pd.serialNumber)
                .withText(getString(R.string.device_key_update_succeeded))
                .buildSuccess()
        )
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    @Suppress("UNUSED_PARAMETER", "unused")
    fun onEvent(event: EditBulkKeyPositiveResult) {
        logger.debug(String.format("onEvent(event=[%s])", event))
        // Each edited key is checked on its own, so only keys on a connected PD that should
        // auto-update trigger an update; an empty list posts nothing.
        for (e in event.getEditedKeys()) {
            updateIfConnectedAndNeedsUpdate(e)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    @Suppress("UNUSED_PARAMETER", "unused")
    fun onEvent(event: EditKeyPositiveResult) {
        logger.debug(String.format("onEvent(event=[%s])", event))
        // A null edited key is skipped.
        event.editedKey?.let { key ->
            updateIfConnectedAndNeedsUpdate(key)
        }
    }

    //-----------------------------------------------------------------
    // BLE scan callback
    //-----------------------------------------------------------------

    private inner class BleScanningStatusBroadcastReceiverListenerImpl :
        BleScanningStatusBroadcastReceiverListener {

        /**
         * Delegates to the BLE PD service; the boolean says whether a connection attempt was
         * started.
         */
        private fun tryConnectToAnyBleDevice(): Boolean {
            return blePdService.tryConnectToAnyBleDevice()
        }

        /**
         * When scanning stops, the listener first tries to connect to a BLE device. Only if none
         * is tried does it ask for scanning to resume, and that request is dropped while any
         * selected PD is busy.
         */
        override fun onStopped() {
            Logger.info(TAG, "onStopped()")
            if (!tryConnectToAnyBleDevice()) {
                EventBusProvider.post(RequestStartScanningIfNotBusy())
            }
        }
    }
}
