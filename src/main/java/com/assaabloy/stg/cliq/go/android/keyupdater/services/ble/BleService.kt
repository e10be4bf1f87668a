/*
 * Starts and stops the BLE scanner in response to event-bus messages. Constructing an instance
 * registers it on the bus and, when fine-location permission is already held, tries to start
 * scanning at once. Every start path goes through one check of adapter presence, location
 * permission and Bluetooth being enabled. Only when all three pass does it set the scan mode and
 * start the scan. Stop requests and Bluetooth turning off stop the scanner without checks.
 * Handlers run on the bus's asynchronous threads, so calls can arrive concurrently.
 */
package com.assaabloy.stg.cliq.go.android.keyupdater.services.ble

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager.PERMISSION_GRANTED
import androidx.core.content.ContextCompat
import app.ble.scan.BleCliqScanner
import app.ble.scan.ScanMode
import com.assaabloy.stg.cliq.android.common.util.ContextProvider
import com.assaabloy.stg.cliq.go.android.EventBusProvider
import com.assaabloy.stg.cliq.go.android.domain.log.Logger
import com.assaabloy.stg.cliq.go.android.keyupdater.messages.internal.ble.InternalRequestStartScanning
import com.assaabloy.stg.cliq.go.android.keyupdater.messages.internal.ble.RequestStopScanning
import com.assaabloy.stg.cliq.go.android.main.messages.SystemBluetoothDisabled
import com.assaabloy.stg.cliq.go.android.main.messages.SystemBluetoothEnabled
import com.assaabloy.stg.cliq.go.android.permission.LocationPermissionManager
import com.assaabloy.stg.cliq.go.android.permission.messages.PermissionAccessFineLocationResponse
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

open class BleService private constructor(
        private val bluetoothAdapter: BluetoothAdapter?,
        private val bleCliqScanner: BleCliqScanner,
        private val locationPermissionManager: LocationPermissionManager) {

    private val logger = Logger(this, TAG)

    /**
     * The public constructor uses the system Bluetooth adapter, which may be null, together with
     * the shared scanner and permission manager instances.
     */
    constructor() : this(getNewBluetoothAdapter(), BleCliqScanner.getInstance(), LocationPermissionManager.getInstance())

    /**
     * Registration happens during construction, so the instance receives events as soon as it
     * exists.
     */
    init {
        start()
    }

    private fun start() {
        logger.debug("start()")

        EventBusProvider.register(this)

        // Without permission nothing starts here, and scanning then waits for a permission
        // response or another start event.
        if (locationPermissionManager.hasPermissionAccessFineLocation(ContextProvider.getApplicationContext())) {
            startBleScanningIfBleIsAvailable()
        }
    }

    private fun startBleScanningIfBleIsAvailable() {
        val bluetoothAdapter = this.bluetoothAdapter

        // The checks run in order and the first failure decides. For example, with no adapter the
        // permission and enabled checks are never reached, and isEnabled is read only once the
        // adapter is known to be non-null.
        val bleScanningAvailable = when {
            bluetoothAdapter == null -> {
                logger.assertion("Device does not support BLE.")

                false
            }

            // The permission is checked directly here, so the event-triggered start paths are
            // guarded too, not only start.
            ContextCompat.checkSelfPermission(ContextProvider.getApplicationContext(), ACCESS_FINE_LOCATION) != PERMISSION_GRANTED -> {
                logger.warning("User has not granted permission")

                false
            }

            !bluetoothAdapter.isEnabled -> {
                logger.assertion("Bluetooth not enabled")

                false
            }

            else -> true
        }

        if (bleScanningAvailable) {
            // The scan mode is applied on every successful start, before the scan begins.
            bleCliqScanner.setScanMode(DESIRED_SCAN_INTENSITY)

            logger.info("Will now enable scanning.")
            bleCliqScanner.startScan()
        }
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    fun onEvent(event: InternalRequestStartScanning) {
        logger.debug("onEvent(event=[%s])".format(event))

        startBleScanningIfBleIsAvailable()
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    fun onEvent(event: RequestStopScanning) {
        logger.debug("onEvent(event=[%s])".format(event))

        logger.info("Will now disable scanning.")
        // Stops without any checks, even when no scan was started.
        bleCliqScanner.stopScan()
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    fun onEvent(event: SystemBluetoothDisabled) {
        logger.debug("onEvent(event=[%s])".format(event))

        logger.info("Will now disable scanning.")
        bleCliqScanner.stopScan()
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    fun onEvent(event: SystemBluetoothEnabled) {
        logger.debug("onEvent(event=[%s])".format(event))

        // Like the other start paths, this goes through the adapter and permission checks.
        startBleScanningIfBleIsAvailable()
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    fun onEvent(event: PermissionAccessFineLocationResponse) {
        logger.debug("onEvent(event=[%s])".format(event))

        // A granted response still passes through all checks, so scanning stays off when Bluetooth
        // is missing or disabled.
        if (event.isGranted) {
            startBleScanningIfBleIsAvailable()
        }
        else {
            logger.assertion("Permission not granted.")
        }
    }

    companion object {
        private const val TAG = "BleService"

        private val DESIRED_SCAN_INTENSITY = ScanMode.MEDIUM

        /**
         * A null adapter makes every later start attempt fail at the first check.
         */
        private fun getNewBluetoothAdapter(): BluetoothAdapter? {
            val bluetoothManager = ContextProvider.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager

            return bluetoothManager.adapter
        }
    }

    /**
     * Builds an instance from a supplied adapter and scanner. The constructor still registers on
     * the bus and may start scanning, so tests get the same start-up side effects.
     */
    object CallFromTestsOnly {

        @JvmStatic
        fun newInstance(bluetoothAdapter: BluetoothAdapter?,
                        bleCliqScanner: BleCliqScanner) =
                BleService(
                        bluetoothAdapter = bluetoothAdapter,
                        bleCliqScanner = bleCliqScanner,
                        locationPermissionManager = LocationPermissionManager.getInstance())
    }
}
