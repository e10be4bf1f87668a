/*
 * Callback that receives a notice when BLE scanning has stopped.
 */
package com.assaabloy.stg.cliq.go.android.keyupdater.services.ble.receivers

interface BleScanningStatusBroadcastReceiverListener {
    fun onStopped()
}
