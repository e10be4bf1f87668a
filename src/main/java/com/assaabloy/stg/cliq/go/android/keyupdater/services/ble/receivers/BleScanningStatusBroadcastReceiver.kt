/*
 * Turns local broadcasts about scanning into a listener callback. buildAndRegister builds an
 * intent filter for the three scan actions and registers a new receiver with the application's
 * LocalBroadcastManager. onReceive then forwards only the stopped action to the listener and just
 * logs the started and failed ones.
 */
package com.assaabloy.stg.cliq.go.android.keyupdater.services.ble.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.assaabloy.stg.cliq.go.android.domain.log.Logger

import app.platform.AppContext

class BleScanningStatusBroadcastReceiver(listener: BleScanningStatusBroadcastReceiverListener) :
    BroadcastReceiver() {

    private val logger = Logger(this, TAG)

    private val bleScanningStatusBroadcastReceiverListener: BleScanningStatusBroadcastReceiverListener

    init {
        logger.debug(String.format("BleScanningStatusBroadcastReceiverListener(listener=[%s])", listener))
        bleScanningStatusBroadcastReceiverListener = listener
    }


    override fun onReceive(context: Context, intent: Intent) {
        logger.debug(String.format("onReceive(context=[%s], intent=[%s])", context, intent))

        // The action strings here mirror those added to the filter in buildAndRegister, so
        // changing one place needs the same change in the other. An action the filter lets through
        // but that is not listed here falls to the else branch and is logged as an assertion.
        when (intent.action) {
            "BleCliqScanner.ACTION_SCAN_STARTED" -> {
                logger.debug("Scanning started. Ignoring...")
            }
            "BleCliqScanner.ACTION_SCAN_STOPPED" -> {
                // Only this branch reaches the listener, so onStopped is the only signal the
                // listener ever gets; start and failure never reach it.
                bleScanningStatusBroadcastReceiverListener.onStopped()
            }
            "BleCliqScanner.ACTION_SCAN_FAILED" -> {
                logger.warning("Scanning failed. Ignoring...")
            }
            else -> {
                logger.assertion("Unexpected intent action: " + intent.action)
            }
        }
    }

    companion object {

        private const val TAG = "BleScanningStatusBroadc"

        fun buildAndRegister(listener: BleScanningStatusBroadcastReceiverListener) {
            Logger.debug(TAG, String.format("buildAndRegister(listener=[%s])", listener))

            val intentFilter = IntentFilter()
            intentFilter.addAction("BleCliqScanner.ACTION_SCAN_STARTED")
            intentFilter.addAction("BleCliqScanner.ACTION_SCAN_STOPPED")
            intentFilter.addAction("BleCliqScanner.ACTION_SCAN_FAILED")

            val broadcastReceiver = BleScanningStatusBroadcastReceiver(listener)
            // LocalBroadcastManager delivers only broadcasts sent through the same manager
            // instance inside this process, and here it is obtained from the application context.
            LocalBroadcastManager.getInstance(AppContext.getContext())
                .registerReceiver(broadcastReceiver, intentFilter)
        }



    }
}
