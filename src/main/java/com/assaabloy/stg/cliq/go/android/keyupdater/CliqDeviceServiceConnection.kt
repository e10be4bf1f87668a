/*
 * Receives the binding callbacks for CliqDeviceService. On connect it casts the binder to the
 * service's own binder type and puts the service into the foreground with its notification. The
 * other callbacks only log.
 */
package com.assaabloy.stg.cliq.go.android.keyupdater

import android.content.ComponentName
import android.content.Context
import android.content.ServiceConnection
import android.os.IBinder

import com.assaabloy.stg.cliq.go.android.domain.log.Logger

class CliqDeviceServiceConnection(val context: Context) : ServiceConnection {
    private val logger = Logger(this, TAG)

    override fun onBindingDied(name: ComponentName) {
        logger.warning("Binding has died.")
    }

    override fun onNullBinding(name: ComponentName) {
       logger.warning("Binding was null.")
    }

    override fun onServiceConnected(componentName: ComponentName?, iBinder: IBinder?) {
        logger.info("onServiceConnected(componentName=[$componentName], iBinder=[$iBinder)")

        if (iBinder == null) {
            logger.warning("Could not bind CLIQ Device service. Ignoring...")
        }
        else {
            // The cast assumes the in-process CliqDeviceServiceBinder; any other binder type
            // throws ClassCastException here.
            val binder = iBinder as CliqDeviceService.CliqDeviceServiceBinder
            // The literal equals CliqDeviceService.NOTIFICATION_ID, so this call updates the
            // notification posted in onStartCommand instead of adding a second one.
            binder.getService().startForeground(
                0x38C0B985,
                binder.getService().createServiceNotification()
            )
        }
    }

    override fun onServiceDisconnected(componentName: ComponentName) {
        logger.warning("Service is disconnected...")
    }

    companion object {
        const val TAG = "CliqDeviceServiceConnec"
    }
}
