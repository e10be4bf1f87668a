/*
 * Reacts to each broadcast by checking whether GPS or network location is enabled, then posts
 * SystemLocationEnabled or SystemLocationDisabled on the event bus. It ignores the intent's
 * contents and asks LocationManager for the current state each time.
 */
package com.assaabloy.stg.cliq.go.android.main

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import app.platform.AppContext
import com.assaabloy.stg.cliq.go.android.EventBusProvider
import com.assaabloy.stg.cliq.go.android.domain.log.Logger
import com.assaabloy.stg.cliq.go.android.main.messages.SystemLocationDisabled
import com.assaabloy.stg.cliq.go.android.main.messages.SystemLocationEnabled

class LocationStateChangeBroadcastReceiver : BroadcastReceiver() {
    companion object {
        private const val TAG = "LocationStateChangeBroa"
    }

    private val logger: Logger = Logger(this, TAG)
    /**
     * Obtained once from the application context when the receiver is built, not from the context
     * passed to onReceive.
     */
    private val locationManager: LocationManager = AppContext.getContext().getSystemService(Context.LOCATION_SERVICE) as LocationManager

    override fun onReceive(context: Context, intent: Intent) {
        logger.debug(String.format("onReceive(context=[%s], intent=[%s])", context, intent))
        // Location counts as enabled if either provider is on; the disabled event is posted only
        // when both are off.
        val isLocationEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        val event = if (isLocationEnabled) {
            logger.info("Location is turning on...")
            SystemLocationEnabled()
        } else {
            logger.info("Location is turning off...")
            SystemLocationDisabled()
        }
        EventBusProvider.post(event)
    }
}
