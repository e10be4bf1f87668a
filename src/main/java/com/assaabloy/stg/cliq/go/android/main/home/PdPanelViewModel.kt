/*
 * Keeps the home screen's PD panel in step with the key container most recently connected or
 * disconnected, and publishes a visibility state and a PdPanelViewStateData snapshot through two
 * LiveData objects. Register callbacks for connect, disconnect and status changes, and EventBus
 * events for finished updates and key refreshes, all end in a getLiveData overload that rebuilds
 * the whole snapshot from the model. BLE containers are looked up by MAC address, USB ones by
 * serial number. State is built and set on the main thread: register callbacks are posted to a
 * main-looper Handler first, and EventBus handlers are delivered there.
 */
package com.assaabloy.stg.cliq.go.android.main.home

import android.os.Handler
import android.os.Looper
import androidx.annotation.MainThread
import androidx.annotation.Nullable
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.assaabloy.stg.cliq.android.common.util.ContextProvider
import app.cache.notify.MacAddress
import app.cache.notify.Percentage
import app.ble.cliq.pairing.BlePeripheral
import app.key.CliqPd
import app.ble.cliq.pairing.PeripheralManagerProvider
import app.key.CliqKey
import d.a.a.a.e.usb.ConnectionManager
import d.a.a.a.e.usb.UsbCliqPd
import d.a.a.a.e.usb.UsbPdConnection
import com.assaabloy.stg.cliq.go.android.R
import com.assaabloy.stg.cliq.go.android.dataprovider.KeyRepository
import com.assaabloy.stg.cliq.go.android.domain.KeyContainerId
import com.assaabloy.stg.cliq.go.android.domain.log.Logger
import com.assaabloy.stg.cliq.go.android.keyupdater.messages.internal.ble.pd.BlePdUpdateSucceeded
import com.assaabloy.stg.cliq.go.android.keyupdater.messages.internal.usb.pd.UsbPdUpdateSucceeded
import com.assaabloy.stg.cliq.go.android.keyupdater.services.AvailableKeyService
import com.assaabloy.stg.cliq.go.android.keyupdater.services.ble.pd.BlePdStatus
import com.assaabloy.stg.cliq.go.android.keyupdater.services.usb.pd.UsbPdStatus
import com.assaabloy.stg.cliq.go.android.keyupdater.state.ConnectedDeviceRegister
import com.assaabloy.stg.cliq.go.android.keyupdater.state.KeyContainerStatusRegister
import com.assaabloy.stg.cliq.go.android.main.keys.messages.KeysRefreshedSucceeded
import com.assaabloy.stg.cliq.go.android.main.util.KeyUtil
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * The primary constructor takes the model and both LiveData objects, so the same logic runs with
 * any sources passed in. The no-argument constructor below wires the process-wide singletons.
 */
class PdPanelViewModel internal constructor(

    val model: PdPanelModel,
    val viewStateDataLiveData: MutableLiveData<PdPanelViewStateData>,
    val viewStateLiveData: MutableLiveData<ViewState>

) : ViewModel(), KeyContainerStatusRegister.Listener, ConnectedDeviceRegister.KeyContainerListener {

    /**
     * Panel visibility: set to VISIBLE after a container connects and to HIDDEN after one
     * disconnects.
     */
    enum class ViewState {
        HIDDEN,
        VISIBLE
    }

    /**
     * Builds the model from the shared BLE peripheral provider, the USB connection manager, the
     * status register held by the available-key service's connected-device register, and the key
     * repository. Both LiveData objects start with no value.
     */
    constructor() : this(
        PdPanelModel(
            PeripheralManagerProvider.getInstance(),
            ConnectionManager.getInstance(),
            AvailableKeyService.getInstance().connectedDeviceRegister.keyContainerStatusRegister,
            KeyRepository
        ),
        MutableLiveData(),
        MutableLiveData()
    )

    private val logger =
        Logger(this, TAG)

    // The registers call on their caller's thread, the device services' listener thread too; the
    // panel's state is built and set on the main thread.
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Reads the key from the peripheral's active device, cast to CliqPd. A null peripheral or a
     * null active device is reported through logger.assertion and yields null.
     */
    @Nullable
    private fun getCliqKey(@Nullable blePeripheral: BlePeripheral?): CliqKey? {

        if (blePeripheral == null) {
            logger.assertion("Connection is null")
        } else {
            val connectedDevice = blePeripheral.activeDevice as CliqPd?
            if (connectedDevice == null) {
                logger.assertion("Device is null")
            }
            return connectedDevice?.key
        }

        return null
    }

    /**
     * For USB the key comes from the connection's config. A null connection or a null config
     * yields null without any assertion.
     */
    @Nullable
    private fun getCliqKey(@Nullable usbPdConnection: UsbPdConnection?): CliqKey? {

        if (usbPdConnection != null) {
            val deviceInfo = usbPdConnection.config
            return deviceInfo?.key
        }

        return null
    }

    /**
     * Builds the full panel snapshot for a BLE container, choosing one of four looks. No bonded
     * peripheral with a key gives the no-key look. A key unknown to the repository gives the
     * unknown-key look. A known key gives the updating look when the status is UPDATING, and
     * otherwise the pending or up-to-date look.
     */
    @MainThread
    private fun getLiveData(
        macAddress: MacAddress, blePdStatus: BlePdStatus
    ): PdPanelViewStateData {

        // The ID is stored even in the no-key case, so refreshCurrentData can later find this
        // container again from the snapshot.
        val keyContainerId =
            KeyContainerId.forBlePd(macAddress)

        // left most icon based on usb/ble and key inserted or not

        val blePeripheral = model.getBlePdConnection(macAddress)
        // The key record is found through the active device's key, while the battery level below
        // is read from the stored device's key on the same peripheral.
        val cliqKey = getCliqKey(blePeripheral)
        val keyDto = if (cliqKey == null) null else model.getKeyDto(cliqKey.cliqIdentity)

        val typeIconResId: Int
        val statusText: String
        val statusTextColorResId: Int
        val keyName: String
        val keyMarking: String
        val batteryIconResId: Int
        val batteryColorResId: Int
        val batteryLevel: Percentage?
        val isProgressBarVisible: Boolean

        // Key-present test: the peripheral exists, is bonded, and its stored device reports a key.
        // If a bonded peripheral has no stored device, storedDevice!! throws.
        if (blePeripheral != null &&
            blePeripheral.isBonded &&
            blePeripheral.storedDevice!!.hasKey()
        ) {
            // A key is present, but no record was found: either its identity is not in the
            // repository, or the active device gave no key. It is shown as connected with an
            // unknown name, battery icon 0, transparent battery colour and no level.
            if (keyDto == null) {
                typeIconResId = R.drawable.ic_pd_key_bluetooth
                statusText = ContextProvider.getString(R.string.com_key_connected)
                statusTextColorResId = R.color.text_secondary
                keyName = ContextProvider.getString(R.string.generic_unknown_key)
                keyMarking = ""
                batteryIconResId = 0
                batteryColorResId = android.R.color.transparent
                batteryLevel = null
                isProgressBarVisible = false
            } else {
                // A known key under update gets accent-coloured updating text and a visible
                // progress bar, and its battery is still shown.
                if (blePdStatus == BlePdStatus.UPDATING) {
                    typeIconResId = R.drawable.ic_pd_key_bluetooth
                    statusText = ContextProvider.getString(R.string.generic_key_updating)
                    statusTextColorResId = R.color.colorAccent
                    keyName = KeyUtil.getDisplayName(keyDto)
                    keyMarking = keyDto.marking
                    // The cast assumes the stored device is a CliqPd, and key!! relies on the
                    // hasKey() check above.
                    val cliqPd = blePeripheral.storedDevice as CliqPd
                    val cliqKey1 = cliqPd.key!!
                    batteryLevel = cliqKey1.batteryLevel
                    batteryIconResId =
                        BatteryUiUtil.getBatteryIconResId(batteryLevel)
                    // The colour is derived from the chosen icon, not from the level, so icon and
                    // colour stay consistent.
                    batteryColorResId =
                        BatteryUiUtil.getBatteryColorResId(
                            batteryIconResId
                        )
                    isProgressBarVisible = true
                } else {
                    // When the key is not updating, a record with a pending job gives orange
                    // pending text. Otherwise the text is dark green and says up to date. The
                    // progress bar stays hidden.
                    val hasPendingJob = keyDto.hasPendingJob()
                    typeIconResId = R.drawable.ic_pd_key_bluetooth
                    statusTextColorResId = if (hasPendingJob) {
                        R.color.assa_abloy_orange
                    } else {
                        R.color.assa_abloy_green_dark
                    }
                    statusText =
                        ContextProvider.getString(if (hasPendingJob) R.string.generic_pending else R.string.generic_up_to_date)
                    keyName = KeyUtil.getDisplayName(keyDto)
                    keyMarking = keyDto.marking
                    val cliqPd = blePeripheral.storedDevice as CliqPd
                    val cliqKey1 = cliqPd.key!!
                    batteryLevel = cliqKey1.batteryLevel
                    batteryIconResId =
                        BatteryUiUtil.getBatteryIconResId(batteryLevel)
                    batteryColorResId =
                        BatteryUiUtil.getBatteryColorResId(
                            batteryIconResId
                        )
                    isProgressBarVisible = false
                }
            }
        } else {
            // With no peripheral, an unbonded one or no key in the stored device, the panel shows
            // the BLE no-key icon and no-key text, with empty name and marking and no battery.
            typeIconResId = R.drawable.ic_pd_nokey_bluetooth
            statusText = ContextProvider.getString(R.string.com_no_key_connected)
            statusTextColorResId = R.color.text_secondary
            keyName = ""
            keyMarking = ""
            batteryIconResId = 0
            batteryColorResId = android.R.color.transparent
            batteryLevel = null
            isProgressBarVisible = false
        }

        return PdPanelViewStateData(
            keyContainerId,
            typeIconResId,
            statusText,
            statusTextColorResId,
            keyName,
            keyMarking,
            batteryIconResId,
            batteryColorResId,
            batteryLevel,
            isProgressBarVisible
        )
    }

    /**
     * Same four-way choice as the BLE overload, but the device is found by serial number. Key
     * presence is tested on the connection's fallbackConfig. The key record is found through
     * config, while the battery comes from fallbackConfig.
     */
    @MainThread
    private fun getLiveData(
        deviceIdentifier: String, usbPdStatus: UsbPdStatus
    ): PdPanelViewStateData {

        val keyContainerId =
            KeyContainerId.forUsbPd(deviceIdentifier)

        // left most icon based on usb/ble and key inserted or not

        val usbPdConnection = model.getUsbPdConnection(deviceIdentifier)
        val cliqKey = getCliqKey(usbPdConnection)
        val keyDto = if (cliqKey == null) null else model.getKeyDto(cliqKey.cliqIdentity)

        val typeIconResId: Int
        val statusText: String
        val statusTextColorResId: Int
        val keyName: String
        val keyMarking: String
        val batteryIconResId: Int
        val batteryColorResId: Int
        val batteryLevel: Percentage?
        val isProgressBarVisible: Boolean

        // Both a config and a key in fallbackConfig are required. A connection whose config is
        // still null is shown as having no key.
        if (usbPdConnection != null &&
            usbPdConnection.config != null &&
            usbPdConnection.fallbackConfig.hasKey()
        ) {
            if (keyDto == null) {
                typeIconResId = R.drawable.ic_pd_key_usb
                statusText = ContextProvider.getString(R.string.com_key_connected)
                statusTextColorResId = R.color.text_secondary
                keyName = ContextProvider.getString(R.string.generic_unknown_key)
                keyMarking = ""
                batteryIconResId = 0
                batteryColorResId = android.R.color.transparent
                batteryLevel = null
                isProgressBarVisible = false
            } else {
                if (usbPdStatus == UsbPdStatus.UPDATING) {
                    typeIconResId = R.drawable.ic_pd_key_usb
                    statusText = ContextProvider.getString(R.string.generic_key_updating)
                    statusTextColorResId = R.color.colorAccent
                    keyName = KeyUtil.getDisplayName(keyDto)
                    keyMarking = keyDto.marking
                    // key!! relies on the fallbackConfig.hasKey() check in the condition above.
                    val cliqPd = usbPdConnection.fallbackConfig
                    val cliqKey1 = cliqPd.key!!
                    batteryLevel = cliqKey1.batteryLevel
                    batteryIconResId =
                        BatteryUiUtil.getBatteryIconResId(batteryLevel)
                    batteryColorResId =
                        BatteryUiUtil.getBatteryColorResId(
                            batteryIconResId
                        )
                    isProgressBarVisible = true
                } else {
                    val hasPendingJob = keyDto.hasPendingJob()
                    typeIconResId = R.drawable.ic_pd_key_usb
                    statusTextColorResId = if (hasPendingJob) {
                        R.color.assa_abloy_orange
                    } else {
                        R.color.assa_abloy_green_dark
                    }
                    statusText =
                        ContextProvider.getString(if (hasPendingJob) R.string.generic_pending else R.string.generic_up_to_date)

                    keyName = KeyUtil.getDisplayName(keyDto)
                    keyMarking = keyDto.marking
                    val cliqPd = usbPdConnection.fallbackConfig
                    val cliqKey1 = cliqPd.key!!
                    batteryLevel = cliqKey1.batteryLevel
                    batteryIconResId =
                        BatteryUiUtil.getBatteryIconResId(batteryLevel)
                    batteryColorResId =
                        BatteryUiUtil.getBatteryColorResId(
                            batteryIconResId
                        )
                    isProgressBarVisible = false
                }
            }
        } else {
            typeIconResId = R.drawable.ic_pd_nokey_usb
            statusText = ContextProvider.getString(R.string.com_no_key_connected)
            statusTextColorResId = R.color.text_secondary
            keyName = ""
            keyMarking = ""
            batteryIconResId = 0
            batteryColorResId = android.R.color.transparent
            batteryLevel = null
            isProgressBarVisible = false
        }

        return PdPanelViewStateData(
            keyContainerId,
            typeIconResId,
            statusText,
            statusTextColorResId,
            keyName,
            keyMarking,
            batteryIconResId,
            batteryColorResId,
            batteryLevel,
            isProgressBarVisible
        )
    }

    /**
     * Rebuilds the snapshot for the container the current snapshot describes, with its status read
     * fresh from the register. Before any connect or disconnect has set a snapshot, it does
     * nothing. Visibility is never changed here.
     */
    @MainThread
    private fun refreshCurrentData() {

        val pdPanelViewStateData = viewStateDataLiveData.value
        if (pdPanelViewStateData != null) {
            val keyContainerId = pdPanelViewStateData.keyContainerId

            // For example, a panel last built for a BLE container is rebuilt from that MAC
            // address. An ID that is neither BLE nor USB is reported and leaves the snapshot
            // unchanged.
            if (keyContainerId.isForBlePd) {
                val macAddress = keyContainerId.macAddress
                viewStateDataLiveData.value =
                    getLiveData(macAddress, model.getBlePdStatus(macAddress))

            } else {
                if (!keyContainerId.isForUsbPd) {
                    logger.assertion("Invalid key container ID. Ignoring...")
                    return
                }

                val deviceIdentifier = keyContainerId.serialNumber
                viewStateDataLiveData.value =
                    getLiveData(deviceIdentifier, model.getUsbPdStatus(deviceIdentifier))
            }
        }
    }

    /**
     * ThreadMode.MAIN makes EventBus deliver these handlers on the main thread, so they call
     * refreshCurrentData directly without the Handler. Each one re-reads the current container
     * after a successful BLE update, a USB update or a key refresh.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: BlePdUpdateSucceeded) {
        logger.debug(String.format("onEvent(event=[%s])", event))
        refreshCurrentData()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: UsbPdUpdateSucceeded) {
        logger.debug(String.format("onEvent(event=[%s])", event))
        refreshCurrentData()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: KeysRefreshedSucceeded) {
        logger.debug(String.format("onEvent(event=[%s])", event))
        refreshCurrentData()
    }

    // status changed
    override fun onBlePdStatusChanged(macAddress: MacAddress, status: BlePdStatus) {
        logger.debug(String.format("onBlePdStatusChanged(macAddress=[%s], status=[%s])", macAddress, status))
        // The status argument is not used: the status is read again from the register when the
        // posted block runs, so it may be newer than the one reported. The snapshot is replaced by
        // this container's, whichever container the panel showed before.
        mainHandler.post { viewStateDataLiveData.value = getLiveData(macAddress, model.getBlePdStatus(macAddress)) }
    }

    /**
     * Called off the main thread, it re-posts itself to the main looper and returns, so the body
     * below runs only on the main thread.
     */
    override fun onKeyContainerConnected(keyContainerId: KeyContainerId) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post { onKeyContainerConnected(keyContainerId) }
            return
        }
        logger.debug(String.format("onKeyContainerConnected(keyContainerId=[%s])", keyContainerId))

        // The snapshot switches to the connected container. An invalid ID keeps the old snapshot,
        // but the panel is still made VISIBLE.
        if (keyContainerId.isForBlePd) {
            val macAddress = keyContainerId.macAddress
            viewStateDataLiveData.value =
                getLiveData(macAddress, model.getBlePdStatus(macAddress))

        } else if (keyContainerId.isForUsbPd) {
            val deviceId = keyContainerId.serialNumber
            viewStateDataLiveData.value =
                getLiveData(deviceId, model.getUsbPdStatus(deviceId))

        } else {
            logger.assertion("Invalid key container ID. Ignoring...")
        }

        // setValue is allowed here because the looper check above guarantees the main thread.
        viewStateLiveData.setValue(ViewState.VISIBLE)
    }

    /**
     * Thread handling is the same as for connect. The snapshot is rebuilt for the disconnected
     * container and kept, so later event refreshes still target this container while the panel is
     * HIDDEN.
     */
    override fun onKeyContainerDisconnected(keyContainerId: KeyContainerId) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post { onKeyContainerDisconnected(keyContainerId) }
            return
        }
        logger.debug(String.format("onKeyContainerDisconnected(keyContainerId=[%s])", keyContainerId))

        if (keyContainerId.isForBlePd) {
            val macAddress = keyContainerId.macAddress
            viewStateDataLiveData.value =
                getLiveData(macAddress, model.getBlePdStatus(macAddress))

        } else if (keyContainerId.isForUsbPd) {
            val deviceId = keyContainerId.serialNumber
            viewStateDataLiveData.value =
                getLiveData(deviceId, model.getUsbPdStatus(deviceId))

        } else {
            logger.assertion("Invalid key container ID. Ignoring...")
        }

        viewStateLiveData.setValue(ViewState.HIDDEN)
    }

    override fun onUsbPdStatusChanged(serialNumber: String, status: UsbPdStatus) {
        logger.debug(String.format("onUsbPdStatusChanged(macAddress=[%s], status=[%s])", serialNumber, status))
        // Like the BLE status callback, this ignores the reported status, re-reads it on the main
        // thread and replaces the snapshot with this device's.
        mainHandler.post { viewStateDataLiveData.value = getLiveData(serialNumber, model.getUsbPdStatus(serialNumber)) }
    }

    companion object {
        /**
         * Tag passed to the logger for this view model's debug and assertion output.
         */
        const val TAG = "PdPanelViewModel"
    }
}
