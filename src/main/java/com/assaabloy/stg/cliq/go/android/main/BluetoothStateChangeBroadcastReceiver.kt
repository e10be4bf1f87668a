/*
 * Turns system Bluetooth state broadcasts into event bus messages. A final ON or OFF state posts
 * an enabled or disabled event. The turning-on and turning-off states are only logged, and an
 * unknown state is reported through logger.assertion; in these three cases the method returns
 * before anything is posted. Broadcasts with other actions are ignored.
 */
package com.assaabloy.stg.cliq.go.android.main

import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.assaabloy.stg.cliq.go.android.EventBusProvider
import com.assaabloy.stg.cliq.go.android.domain.log.Logger
import com.assaabloy.stg.cliq.go.android.main.messages.SystemBluetoothDisabled
import com.assaabloy.stg.cliq.go.android.main.messages.SystemBluetoothEnabled
import java.util.Locale

class BluetoothStateChangeBroadcastReceiver : BroadcastReceiver() {

    companion object {

        const val TAG = "BluetoothStateChangeBro"

        /**
         * Default used when the state extra is missing; it matches no known state and so falls
         * into the else branch.
         */
        private const val NO_VALUE = -1
    }

    private val logger = Logger(this, TAG)

    override fun onReceive(context: Context, intent: Intent) {
        logger.debug("onReceive(context=[%s], intent=[%s])".format(context, intent))

        if (BluetoothAdapter.ACTION_STATE_CHANGED == intent.action) {
            val event = when (val state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, NO_VALUE)) {
                BluetoothAdapter.STATE_ON -> {
                    logger.info("Bluetooth was turned on.")
                    SystemBluetoothEnabled()
                }
                BluetoothAdapter.STATE_OFF -> {
                    logger.info("Bluetooth was turned off.")
                    SystemBluetoothDisabled()
                }
                BluetoothAdapter.STATE_TURNING_OFF -> {
                    logger.info("Bluetooth is turning off...")
                    // Returns from onReceive itself, so the post below is skipped.
                    return
                }
                BluetoothAdapter.STATE_TURNING_ON -> {
                    logger.info("Bluetooth is turning on...")
                    return
                }
                else -> {
                    // Formats with Locale.ROOT so the digits do not depend on the device locale.
                    logger.assertion("Unexpected bluetooth state: %d.".format(Locale.ROOT, state))
                    return
                }
            }

            // Reached only for STATE_ON and STATE_OFF.
            EventBusProvider.post(event)
        }
    }
}
