/*
 * Sets up the process at startup. It registers logging listeners and global context holders, then
 * sets up the Bluetooth SDK or a plain cache, USB connection handling and state-change receivers.
 * It then sets up dialog and thread helpers and the directory service URL, which is first moved
 * from the old preferences file to the new one. The device service connection is created last and
 * kept in a companion field. A session-timeout callback, set and unset by callers, sends the user
 * back to login in a fresh task.
 */
package com.assaabloy.stg.cliq.go.android

import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.LocationManager
import androidx.appcompat.app.AppCompatDelegate
import app.ble.LeInitializer
import app.cache.CliqCache
import app.cache.notify.BackgroundThreadHandler
import app.platform.AppContext
import app.storage.PreferencesStorage
import com.assaabloy.stg.cliq.android.common.util.ContextProvider
import client.backend.lookup.DirectoryServiceUrlHolder
import d.a.a.a.e.usb.ConnectionManager
import com.assaabloy.stg.cliq.go.android.backend.SessionTimeoutInterceptor
import com.assaabloy.stg.cliq.go.android.domain.log.AndroidLogger
import com.assaabloy.stg.cliq.go.android.domain.log.Logger
import com.assaabloy.stg.cliq.go.android.keyupdater.CliqDeviceServiceConnection
import com.assaabloy.stg.cliq.go.android.log.FileLogger
import com.assaabloy.stg.cliq.go.android.main.BluetoothStateChangeBroadcastReceiver
import com.assaabloy.stg.cliq.go.android.main.LocationStateChangeBroadcastReceiver
import com.assaabloy.stg.cliq.go.android.main.dialog.DialogHandler
import com.assaabloy.stg.cliq.go.android.main.login.LoginActivity
import com.assaabloy.stg.cliq.go.android.main.util.supportsBluetooth

open class CliqGoApplication : Application() {

    companion object {

        const val TAG = "CliqGoApplication"

        const val CLIQ_CONNECT_SDK_CACHE = "cliq_connect_sdk_cache"

        /**
         * lateinit: reading it before onCreate assigns it throws
         * UninitializedPropertyAccessException.
         */
        lateinit var CLIQ_DEVICE_SERVICE: CliqDeviceServiceConnection

        private const val LOG_NAME = "cliq_go"
    }

    private val logger = Logger(this, TAG)

    private fun initCliqConnectSdk(appContext: Context) {
        val supportsBluetooth = appContext.supportsBluetooth()
        // With Bluetooth, the LE initializer gets the preference-backed store and the scanner is
        // attached to this application. Without Bluetooth, only the shared CliqCache is
        // initialized. Both paths use the same preferences file name.
        if (supportsBluetooth) {
            LeInitializer.initialize(appContext, PreferencesStorage(appContext, CLIQ_CONNECT_SDK_CACHE))
            LeInitializer.attachScanner(this)
        } else {
            logger.info("Device does not support Bluetooth.")
            CliqCache.getInstance().initialize(PreferencesStorage(appContext, CLIQ_CONNECT_SDK_CACHE))
        }
    }

    /**
     * Copies a stored URL into the new storage, overwriting any value already there, then clears
     * the whole old preferences file so a later start finds nothing to move. If the old storage
     * has no URL, nothing changes.
     */
    private fun migrateOldDataIfNeeded(oldStorage: DirectoryServiceUrlStorage,
        newStorage: DirectoryServiceUrlStorage) {
        val oldDsUrl = oldStorage.get()
        oldDsUrl?.let {
            logger.info("About to migrate Directory Service settings...")
            newStorage.set(it)
            oldStorage.clear()
        }
    }

    private fun registerBroadcastReceivers(appContext: Context) {
        appContext.registerReceiver(BluetoothStateChangeBroadcastReceiver(),
            IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED))
        appContext.registerReceiver(LocationStateChangeBroadcastReceiver(),
            IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION))
    }

    private fun restartApp() {
        val intent = Intent(this, LoginActivity::class.java)
        // These flags clear the existing task and back stack so that login opens as the only
        // activity. The extra carries true under the given key.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        intent.putExtra("LoginActivity.EXTRA_SHOW_EXPIRATION_DIALOG", true)
        startActivity(intent)
    }

    override fun onCreate() {
        super.onCreate()

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)

        Logger.registerListener("AndroidLogger", AndroidLogger())
        logger.debug("onCreate()")

        AppContext.init(this)
        ContextProvider.setApplication(this)

        val appContext = applicationContext

        initCliqConnectSdk(appContext)
        ConnectionManager.getInstance().init(appContext)
        registerBroadcastReceivers(appContext)

        // The file logger is registered as a listener only after its log has been prepared.
        FileLogger.getInstance().apply {
            prepare(LOG_NAME)
            Logger.registerListener("FileLogger", this)
        }

        DialogHandler.init(this)
        ThreadUtil.init(ThreadRunner())
        // The lower layer's URL-lookup results are handed on on its background thread.
        app.platform.ThreadUtil.init { BackgroundThreadHandler.getOrCreateInstance().post(it) }

        val newDsStorage = DirectoryServiceUrlStorage(appContext.getSharedPreferences("__ds__", Context.MODE_PRIVATE))
        val oldDsStorage = DirectoryServiceUrlStorage(
            appContext.getSharedPreferences("__dcs__", Context.MODE_PRIVATE))

        migrateOldDataIfNeeded(oldDsStorage, newDsStorage)

        // This runs after the migration, so a URL stored only in the old file still reaches the
        // holder.
        newDsStorage.get()?.let { DirectoryServiceUrlHolder.getInstance().setUrl(it) }

        CLIQ_DEVICE_SERVICE = CliqDeviceServiceConnection(applicationContext)
    }

    /**
     * Replaces any earlier callback; on session timeout the interceptor's call logs and restarts
     * the app at login.
     */
    fun setSessionExpiredListener() {
        SessionTimeoutInterceptor.onSessionTimeout = {
            logger.debug("onSessionTimeout()")
            restartApp()
        }
    }

    fun unsetSessionExpiredListener() {
        SessionTimeoutInterceptor.onSessionTimeout = null
    }
}
