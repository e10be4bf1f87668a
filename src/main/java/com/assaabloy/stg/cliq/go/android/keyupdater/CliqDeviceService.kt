/*
 * Runs a foreground service that keeps an ongoing, minimal-priority notification carrying a stop
 * action, and lets in-process clients bind to reach the service object. onCreate registers the
 * notification channel on Android O and later. Each start command then takes one of two paths. If
 * the intent carries the stop action, the service leaves the foreground and stops itself.
 * Otherwise it enters the foreground with the notification and initializes AvailableKeyService.
 * The stop button sends this same service an intent, so stopping goes back through onStartCommand.
 */
package com.assaabloy.stg.cliq.go.android.keyupdater

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Binder
import android.os.Build
import android.os.IBinder

import androidx.core.app.NotificationCompat

import com.assaabloy.stg.cliq.go.android.R
import com.assaabloy.stg.cliq.go.android.domain.log.Logger
import com.assaabloy.stg.cliq.go.android.keyupdater.services.AvailableKeyService

import java.util.Locale

class CliqDeviceService : Service() {
    /**
     * Returned from onBind so that a client in the same process can cast the IBinder and call the
     * service's methods directly.
     */
    inner class CliqDeviceServiceBinder : Binder() {
        fun getService(): CliqDeviceService = this@CliqDeviceService
    }

    private val logger = Logger(this, TAG)
    private val binder: IBinder = CliqDeviceServiceBinder()

    private fun createNotificationChannel() {
        // Minimum importance, no lights or vibration, and secret lock-screen visibility keep the
        // notification as quiet as the platform allows for a foreground service.
        val importance = NotificationManager.IMPORTANCE_MIN

        val channel = NotificationChannel(NOTIFICATION_CHANNEL_ID, getString(R.string.notification_channel_service_name), importance).apply {
            description = getString(R.string.notification_channel_service_description)
            enableLights(false)
            enableVibration(false)
            lockscreenVisibility = Notification.VISIBILITY_SECRET
        }

        getNotificationManager().createNotificationChannel(channel)
    }

    private fun getNotificationManager(): NotificationManager =
        getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    private fun getStopServicePendingIntent(): PendingIntent {
        val notifyIntent = Intent(this, CliqDeviceService::class.java)
        notifyIntent.action = ACTION_STOP_SERVICE
        // Request code 0 with FLAG_CANCEL_CURRENT cancels any earlier PendingIntent for this
        // intent each time a notification is built, so only the newest notification's stop button
        // stays valid.
        return PendingIntent.getService(
            this,
            0,
            notifyIntent,
            PendingIntent.FLAG_CANCEL_CURRENT
        )
    }

    private fun stopForeground() {
        // Passing true also removes the ongoing notification, not just the foreground state.
        stopForeground(true)
    }

    fun createServiceNotification(): Notification {
        logger.info("createServiceNotification()")

        return NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID).apply {
            setSmallIcon(R.drawable.cliq_logo)
            setContentTitle(getString(R.string.com_service_title))
            setContentText(getString(R.string.com_service_description))
            setColor(getColor(R.color.assa_abloy_blue_60))
            setShowWhen(false)
            setOngoing(true)
            setOnlyAlertOnce(true)
            setAutoCancel(false)

            addAction(
                R.drawable.ic_aa_icon_denied, // icon
                getString(R.string.com_service_action_stop), // title
                getStopServicePendingIntent()
            )

            setPriority(NotificationCompat.PRIORITY_MIN)
            setCategory(Notification.CATEGORY_SERVICE)
        }.build()
    }


    override fun onBind(intent: Intent): IBinder = binder

    override fun onCreate() {
        super.onCreate()
        logger.info("onCreate()")

        // Notification channels exist only from API 26; on older versions the channel id given to
        // NotificationCompat.Builder is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) createNotificationChannel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        logger.verbose(String.format(Locale.ROOT, "onStartCommand(intent=[%s], flags=[%d], startId=[%d])", intent, flags, startId))

        // A null intent, such as the one delivered when the system restarts a sticky service,
        // takes the else branch, so a restart re-enters the foreground.
        return if (ACTION_STOP_SERVICE == intent?.action ?: "") {
            stopForeground()
            stopSelf()
            // Not sticky, so the system does not recreate the service after the user stopped it.
            START_NOT_STICKY
        }
        else {
            logger.debug(String.format(Locale.ROOT, "Starting foreground... (%d)", NOTIFICATION_ID))
            startForeground(NOTIFICATION_ID, createServiceNotification())

            // Runs on every non-stop start command, so repeated starts call init again.
            AvailableKeyService.init()

            START_STICKY
        }
    }

    companion object {
        private const val TAG = "CliqDeviceService"

        /**
         * The same value appears as a literal in CliqDeviceServiceConnection, so both calls
         * replace one notification instead of showing two.
         */
        const val NOTIFICATION_ID = 0x38C0B985

        private const val NOTIFICATION_CHANNEL_ID = "$TAG.NOTIFICATION_CHANNEL_ID"
        private const val ACTION_STOP_SERVICE = "$TAG.ACTION_STOP_SERVICE"
    }
}
