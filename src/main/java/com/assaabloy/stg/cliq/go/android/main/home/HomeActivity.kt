/*
 * Hosts the home screen after login. onCreate takes the title from the session, shows
 * HomeFragment, may show a certificate-expiry dialog for a fresh login, and starts and binds the
 * device service. On resume, and on each system Bluetooth-disabled event, it posts a confirmation
 * dialog on the event bus asking to enable Bluetooth, whose action starts the system request that
 * returns to onActivityResult. Back press and the logout menu both go through requestLogout, and
 * the LogoutSucceeded event then unbinds and stops the service before the base back handling. A
 * process-wide flag keeps the resume prompt from repeating.
 */
package com.assaabloy.stg.cliq.go.android.main.home

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.os.Bundle

import com.assaabloy.stg.cliq.go.android.CliqGoApplication
import com.assaabloy.stg.cliq.go.android.EventBusProvider
import com.assaabloy.stg.cliq.go.android.R
import com.assaabloy.stg.cliq.go.android.domain.UnmodifiableSelectionRepository
import com.assaabloy.stg.cliq.go.android.domain.log.Logger
import com.assaabloy.stg.cliq.go.android.keyupdater.CliqDeviceService
import com.assaabloy.stg.cliq.go.android.keyupdater.CliqDeviceServiceConnectionHandler
import com.assaabloy.stg.cliq.go.android.keyupdater.services.BlePd
import com.assaabloy.stg.cliq.go.android.keyupdater.services.BlePdRepositoryFactory
import com.assaabloy.stg.cliq.go.android.main.BaseActivity
import com.assaabloy.stg.cliq.go.android.main.CertificateExpirationDialogFragment
import com.assaabloy.stg.cliq.go.android.main.dialog.event.DialogEventBuilder
import com.assaabloy.stg.cliq.go.android.main.dialog.event.SerializableAction
import com.assaabloy.stg.cliq.go.android.main.login.messages.LogoutSucceeded
import com.assaabloy.stg.cliq.go.android.main.login.services.LoginService
import com.assaabloy.stg.cliq.go.android.main.messages.SystemBluetoothDisabled
import com.assaabloy.stg.cliq.go.android.main.util.ActivationUtil
import com.assaabloy.stg.cliq.go.android.main.util.showProgressDialog
import com.assaabloy.stg.cliq.go.android.permission.LocationPermissionManager
import com.assaabloy.stg.cliq.go.android.session.SessionInformationSingleton

import app.cache.notify.MacAddress
import com.assaabloy.stg.cliq.android.common.util.ContextProvider

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import java.util.Locale

class HomeActivity : BaseActivity() {

    private val logger = Logger(this, TAG)
    private val blePdRepository: UnmodifiableSelectionRepository<MacAddress, BlePd> = BlePdRepositoryFactory.getSelectionRepository()

    /**
     * Looked up on every read, so it reflects the current system service, and it is null when the
     * service or its adapter is absent.
     */
    private val bluetoothAdapter: BluetoothAdapter?
        get() {
            val bluetoothManager = ContextProvider.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager?
            return bluetoothManager?.adapter
        }

    /**
     * Dereferences the adapter with !!, so it must only be read after isBluetoothPromptRequired
     * has confirmed that an adapter exists.
     */
    private val hasEnabledBluetooth: Boolean
        get() = bluetoothAdapter!!.isEnabled

    /**
     * True only with a Bluetooth adapter and a non-empty selection of peripherals, and both prompt
     * paths are skipped otherwise.
     */
    private val isBluetoothPromptRequired: Boolean
        get() = bluetoothAdapter != null && !blePdRepository.isEmptySelection

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        logger.debug(String.format(Locale.ROOT, "onActivityResult(requestCode=[%d], resultCode=[%d], data=[%s])", requestCode, resultCode, data))
        // Only results carrying REQUEST_CODE_ENABLE_BLUETOOTH with OK or CANCELED are handled
        // here, and any other code or result goes to the superclass.
        when {
            userCancelledEnablingOfBluetooth(requestCode, resultCode) -> {
                logger.warning("User cancelled enabling of bluetooth.")
            }
            userAcceptedEnablingOfBluetooth(requestCode, resultCode) -> {
                logger.debug("User accepted enabling of bluetooth.")
            }
            else -> {
                super.onActivityResult(requestCode, resultCode, data)
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: LogoutSucceeded) {
        logger.debug(String.format("onEvent(event=[%s])", event))
        logger.info("Logout Success")
        // The device service and its notification end with the session.
        applicationContext.unbindService(CliqGoApplication.CLIQ_DEVICE_SERVICE)
        CliqDeviceServiceConnectionHandler.stopService(applicationContext)
        // Calls the base handling directly, because this class's own onBackPressed would start
        // another logout instead of leaving.
        super.onBackPressed()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: SystemBluetoothDisabled) {
        logger.debug(String.format("onEvent(event=[%s])", event))
        // Unlike onResume, this path ignores the already-requested flag, so each disable event can
        // prompt again.
        if (isBluetoothPromptRequired) {
            requestBluetoothEnabled()
        }
    }

   override fun onResume() {
        super.onResume()
        logger.debug("onResume()")
        if (isBluetoothPromptRequired) {
            // getAndSet checks and marks the flag in one step, so only the first resume with
            // Bluetooth off in this process prompts, and later resumes read true.
            if (!hasEnabledBluetooth && !HAS_REQUESTED_BLUETOOTH_ENABLED.getAndSet(true)) {
                requestBluetoothEnabled()
            }
            val locationPermissionManager = LocationPermissionManager.getInstance()
            // The fine-location permission is requested at most once, as recorded by the
            // permission manager, and not on every resume.
            if (!locationPermissionManager.isPermissionAccessFineLocationEverRequested()) {
                locationPermissionManager.requestPermissionAccessFineLocation(this)
            }
        } else {
            logger.warning("No PD added or phone doesn't support bluetooth.")
        }
    }

    override fun onBackPressed() {
        // Back is turned into a logout, and the screen is left only after LogoutSucceeded arrives.
        requestLogout()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        (application as CliqGoApplication).setSessionExpiredListener()

        val sessionInformation = SessionInformationSingleton.getInstance()
        title = sessionInformation.displayName

        val intent = intent
        val lastValidActivationDate = sessionInformation.lastValidActivationDate

        setFragment(HomeFragment(), HomeFragment.TAG)

        // The expiry dialog appears only when the intent action is ACTION_LOGIN and the last valid
        // activation date is close to expiry.
        if (intent != null && ACTION_LOGIN == intent.action && ActivationUtil.isActivationAboutToExpire(lastValidActivationDate)) {
            val fragment = CertificateExpirationDialogFragment()

            val args = Bundle()
            // The date is passed as milliseconds taken from its time property.
            args.putLong("CertificateExpirationDi.ARGS_LAST_VALID_DATE_MILLIS", lastValidActivationDate.time)
            fragment.arguments = args

            fragment.show(supportFragmentManager, "CertificateExpirationDi")
        }

        val serviceIntent = Intent(applicationContext, CliqDeviceService::class.java)
        // Starting the service before binding it keeps it running apart from the binding, which is
        // why logout both unbinds and stops it.
        applicationContext.startService(serviceIntent)
        if (applicationContext.bindService(serviceIntent, CliqGoApplication.CLIQ_DEVICE_SERVICE, Context.BIND_AUTO_CREATE)) {
            logger.info("CLIQ Device Service started...")
        } else {
            logger.error("Could not start CLIQ Device Service...")
        }
    }

    fun requestLogout() {
        // The progress dialog stays up until the logout outcome arrives as an event, and success
        // is handled by onEvent(LogoutSucceeded).
        supportFragmentManager.showProgressDialog()
        LoginService.requestLogout(applicationContext)
    }

    private fun requestBluetoothEnabled() {
        logger.debug("requestBluetoothEnabled()")
        // Setting the flag here also covers the event path, so a later onResume will not prompt a
        // second time.
        HAS_REQUESTED_BLUETOOTH_ENABLED.set(true)
        val requestBluetoothAction = RequestBluetoothAction(this)
        EventBusProvider.post(DialogEventBuilder()
            .withTitle(getString(R.string.generic_dialog_bluetooth_not_activated_title))
            .withText(getString(R.string.generic_dialog_bluetooth_not_activated_text))
            .buildConfirmation(
                getString(R.string.generic_dialog_bluetooth_not_activated_action),
                requestBluetoothAction, // Get it activated
                getString(R.string.generic_dialog_bluetooth_not_activated_deny)
            ))
    }

    /** Dialog action that asks the system to enable Bluetooth. */
    data class RequestBluetoothAction(private val parentActivity: Activity) : SerializableAction {
        override fun performAction() {
            // The system's answer comes back to the parent's onActivityResult under
            // REQUEST_CODE_ENABLE_BLUETOOTH.
            parentActivity.startActivityForResult(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_CODE_ENABLE_BLUETOOTH)
        }
    }

    /** Makes it possible for tests to reset state of the activity. */
    object CallFromTestsOnly {
        /**
         * JvmStatic lets Java tests call this without going through INSTANCE.
         */
        @JvmStatic
        fun resetHasRequestedBluetoothEnabled() {
            HAS_REQUESTED_BLUETOOTH_ENABLED.set(false)
        }
    }

    companion object {
        const val TAG = "HomeActivity"

        /**
         * Intent action marking a start of this activity right after login.
         */
        const val ACTION_LOGIN = "HomeActivity.ACTION_LOGIN"

        const val REQUEST_CODE_ENABLE_BLUETOOTH = 1
    }
}
