/*
 * Keeps the last known status of each BLE PD (keyed by MAC address) and USB PD (keyed by serial
 * number) and tells registered listeners when a status changes. EventBus handlers turn key status
 * updates, removal confirmations, USB attach and detach, and Bluetooth shutdown into calls to the
 * two setters. The setters store the new value and decide whether the change is worth reporting.
 * onCreate wipes both maps and subscribes to the bus, so it must run before any events are
 * expected. A device with no entry reads as DISCONNECTED.
 */
package com.assaabloy.stg.cliq.go.android.keyupdater.state

import com.assaabloy.stg.cliq.go.android.EventBusProvider
import com.assaabloy.stg.cliq.go.android.domain.AbstractKeyContainer
import com.assaabloy.stg.cliq.go.android.domain.log.Logger
import com.assaabloy.stg.cliq.go.android.keyupdater.messages.external.CliqKeyStatusUpdated
import com.assaabloy.stg.cliq.go.android.keyupdater.messages.external.RequestPdRemovalSucceeded
import com.assaabloy.stg.cliq.go.android.keyupdater.messages.internal.usb.pd.UsbDeviceAttached
import com.assaabloy.stg.cliq.go.android.keyupdater.messages.internal.usb.pd.UsbDeviceDetached
import com.assaabloy.stg.cliq.go.android.keyupdater.services.BlePd
import com.assaabloy.stg.cliq.go.android.keyupdater.services.UsbPd
import com.assaabloy.stg.cliq.go.android.keyupdater.services.ble.pd.BlePdStatus
import com.assaabloy.stg.cliq.go.android.keyupdater.services.usb.pd.UsbPdStatus
import com.assaabloy.stg.cliq.go.android.main.messages.SystemBluetoothDisabled
import app.cache.notify.MacAddress
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.util.concurrent.ConcurrentHashMap

open class KeyContainerStatusRegister : LifecycleListener {
    interface Listener {
        fun onBlePdStatusChanged(macAddress: MacAddress, status: BlePdStatus)
        fun onUsbPdStatusChanged(serialNumber: String, status: UsbPdStatus)
    }

    companion object {
        const val TAG = "KeyContainerStatusRegis"
    }

    private val logger = Logger(this, TAG)
    /**
     * ConcurrentHashMap allows the getters, setters and the main-thread event handlers to touch
     * the maps from different threads without concurrent-modification errors.
     */
    private val blePdStatuses = ConcurrentHashMap<MacAddress, BlePdStatus>()
    private val usbPdStatuses = ConcurrentHashMap<String, UsbPdStatus>()
    /**
     * Keyed by tag, so registering twice with the same tag replaces the earlier listener instead
     * of adding a second one.
     */
    private val listeners = ConcurrentHashMap<String, Listener>()

    /**
     * A MAC address never seen and one explicitly set to DISCONNECTED both return DISCONNECTED
     * here.
     */
    open fun getBlePdStatus(macAddress: MacAddress): BlePdStatus =
        blePdStatuses[macAddress] ?: BlePdStatus.DISCONNECTED

    open fun getUsbPdStatus(serialNumber: String): UsbPdStatus =
        usbPdStatuses[serialNumber] ?: UsbPdStatus.DISCONNECTED

    //--- Lifecycle ------------------------------------------------------------------------------

    override fun onCreate() {
        logger.info("onCreate()")
        // Starting empty means every device reports DISCONNECTED until fresh events arrive.
        // Registered listeners are kept.
        blePdStatuses.clear()
        usbPdStatuses.clear()
        EventBusProvider.register(this)
    }

    override fun onDestroy() {
        logger.debug("onDestroy()")
        // Statuses and listeners are left in place. Statuses are only cleared by the next
        // onCreate.
        EventBusProvider.unregister(this)
    }

    //--- Eventbus handlers ----------------------------------------------------------------------

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: CliqKeyStatusUpdated) {
        logger.info("onEvent(event=[%s])".format(event))
        // The event is routed by the key's runtime type. Any other container type is logged and
        // dropped without touching either map.
        event.key.let { key ->
            when (key) {
                is BlePd -> onBlePdKeyStatusUpdated(key)
                is UsbPd -> onUsbPdKeyStatusUpdated(key)
                else -> logger.debug("Unknown PD updated. Ignoring...")
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: RequestPdRemovalSucceeded) {
        logger.info("onEvent(event=[%s])".format(event))

        // The setter stores DISCONNECTED even for an unknown device but only notifies if the
        // device had a stored status other than DISCONNECTED.
        event.id.let {
            when {
                it.isForBlePd() -> setBlePdStatus(it.macAddress, BlePdStatus.DISCONNECTED)
                it.isForUsbPd() -> setUsbPdStatus(it.serialNumber, UsbPdStatus.DISCONNECTED)
                else -> logger.warning("Unknown key container id %s.".format(event.id))
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: UsbDeviceAttached) {
        logger.info("onEvent(event=[%s])".format(event))
        // Attaching always notifies listeners, even when the device is already IDLE, because of
        // the IDLE rule in setUsbPdStatus.
        setUsbPdStatus(event.serialNumber, UsbPdStatus.IDLE)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: UsbDeviceDetached) {
        logger.info("onEvent(event=[%s])".format(event))
        setUsbPdStatus(event.serialNumber, UsbPdStatus.DISCONNECTED)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: SystemBluetoothDisabled) {
        logger.info("onEvent(event=[%s])".format(event))
        // setBlePdStatus only replaces values of existing keys, which ConcurrentHashMap allows
        // while the key set is being iterated. Each device not already DISCONNECTED produces one
        // notification.
        blePdStatuses.keys.forEach { macAddress: MacAddress ->
            setBlePdStatus(
                macAddress = macAddress,
                status = BlePdStatus.DISCONNECTED
            )
        }
    }

    //--- Listener -------------------------------------------------------------------------------

    open fun registerListener(tag: String, listener: Listener) {
        listeners[tag] = listener
    }

    open fun unregisterListener(tag: String) {
        listeners.remove(tag)
    }

    //--- Setters --------------------------------------------------------------------------------

    open fun setBlePdStatus(macAddress: MacAddress, status: BlePdStatus) {
        val previous = blePdStatuses.put(macAddress, status)
        // Listeners are notified only on a real change, and never for a device first seen as
        // DISCONNECTED. For example, null to DISCONNECTED stores silently, IDLE to DISCONNECTED
        // notifies, and IDENTIFYING to IDENTIFYING does nothing.
        if (previous != status && (previous != null || status != BlePdStatus.DISCONNECTED)) {
            notifyBlePdStatusUpdated(macAddress, status)
        }
    }

    open fun setUsbPdStatus(serialNumber: String, status: UsbPdStatus) {
        val previous = usbPdStatuses.put(serialNumber, status)
        // This uses the same rule as the BLE setter, plus IDLE always notifies. For example, a
        // repeated attach going IDLE to IDLE still reaches every listener.
        if ((previous != status && (previous != null || status != UsbPdStatus.DISCONNECTED))
            || status == UsbPdStatus.IDLE
        ) {
            notifyUsbPdStatusUpdated(serialNumber, status)
        }
    }

    //--- Internal -------------------------------------------------------------------------------

    private fun notifyBlePdStatusUpdated(macAddress: MacAddress, status: BlePdStatus) {
        logger.verbose("BLE PD status updated %s = %s".format(macAddress, status))
        // Listeners run synchronously on the caller's thread, in the map's iteration order.
        listeners.values.forEach { it.onBlePdStatusChanged(macAddress, status) }
    }

    private fun notifyUsbPdStatusUpdated(serialNumber: String, status: UsbPdStatus) {
        logger.verbose("USB PD status updated %s = %s".format(serialNumber, status))
        listeners.values.forEach { it.onUsbPdStatusChanged(serialNumber, status) }
    }

    private fun onBlePdKeyStatusUpdated(blePd: BlePd) {
        // IDENTIFYING stays IDENTIFYING, IDENTIFIED becomes IDLE, and DISCONNECTED stays
        // DISCONNECTED. Any other state returns early, leaving the stored status unchanged.
        val (macAddress, status) = when (blePd.status) {
            AbstractKeyContainer.State.IDENTIFYING -> Pair(blePd.macAddress, BlePdStatus.IDENTIFYING)

            AbstractKeyContainer.State.IDENTIFIED -> Pair(blePd.macAddress, BlePdStatus.IDLE)

            AbstractKeyContainer.State.DISCONNECTED -> Pair(blePd.macAddress, BlePdStatus.DISCONNECTED)

            else -> {
                logger.verbose("Ignoring BLE PD status ${blePd.status}...")
                return
            }
        }

        setBlePdStatus(macAddress, status)
    }

    private fun onUsbPdKeyStatusUpdated(usbPd: UsbPd) {
        // This follows the same mapping as the BLE case: IDENTIFIED becomes IDLE, and unlisted
        // states leave the map untouched.
        val (serialNumber, status) = when (usbPd.status) {
            AbstractKeyContainer.State.IDENTIFYING -> Pair(usbPd.serialNumber, UsbPdStatus.IDENTIFYING)

            AbstractKeyContainer.State.IDENTIFIED -> Pair(usbPd.serialNumber, UsbPdStatus.IDLE)

            AbstractKeyContainer.State.DISCONNECTED -> Pair(usbPd.serialNumber, UsbPdStatus.DISCONNECTED)

            else -> {
                logger.verbose("Ignoring USB PD state ${usbPd.status}...")
                return
            }
        }

        setUsbPdStatus(serialNumber, status)
    }
}
