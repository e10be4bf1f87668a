package com.assaabloy.stg.cliq.go.android.permission

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.assaabloy.stg.cliq.go.android.EventBusProvider
import com.assaabloy.stg.cliq.go.android.domain.log.Logger
import com.assaabloy.stg.cliq.go.android.permission.messages.PermissionAccessFineLocationResponse
import com.assaabloy.stg.cliq.go.android.permission.messages.PermissionMessage
import com.assaabloy.stg.cliq.go.android.permission.messages.PermissionMessage.Result
import java.util.Arrays
import java.util.HashSet
import java.util.Locale
import java.util.concurrent.atomic.AtomicInteger
import org.apache.commons.lang3.Validate

/**
 * Helps with accessing permissions for location and keeps track of requested ones.
 */
abstract class LocationPermissionManager(
    private val requestedPermissionDatabase: RequestedPermissionDatabase,
) {

    private val logger: Logger = Logger(this, TAG)

    /**
     * Request codes start at 0 and grow by one per request, so codes within one instance never
     * repeat.
     */
    private val requestCodeCounter = AtomicInteger(0)

    /**
     * Codes of requests started here and not yet answered.
     */
    private val waitingRequests: MutableSet<Int> = HashSet()

    abstract fun getManifestBluetoothPermissions(): Array<String?>

    protected abstract fun getPermissionMessageResult(
        permissions: Array<String>,
        vararg grantResults: Int
    ): Result?

    open fun hasPermissionAccessFineLocation(context: Context): Boolean {
        return hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
    }

    /**
     * True only if every permission from getManifestBluetoothPermissions() is recorded in the
     * database.
     */
    open fun isPermissionAccessFineLocationEverRequested(): Boolean {
        val permissions = getManifestBluetoothPermissions()
        return arePermissionsEverRequested(*permissions)
    }

    /**
     * Asks the user for the permissions returned by [getManifestBluetoothPermissions].
     *
     * @return the request code of the started permission request.
     * @see onRequestPermissionsResult
     */
    open fun requestPermissionAccessFineLocation(activity: Activity): Int {
        val permissions = getManifestBluetoothPermissions()
        return requestPermission(activity, *permissions)
    }

    open fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>, vararg grantResults: Int
    ) {

        logger.debug(
            String.format(
                Locale.ROOT,
                "onRequestPermissionsResult(requestCode=[%d], permissions=[%s], grantResults=[%s])",
                requestCode,
                Arrays.toString(permissions),
                Arrays.toString(grantResults)
            )
        )

        // Removing the code means each request is answered once; a repeated or unknown code is
        // logged and nothing is posted.
        val isWaitingRequest = waitingRequests.remove(requestCode)
        val result: Result?

        // Empty results mean that the request was interrupted.
        if (isWaitingRequest && (grantResults.size != permissions.size || grantResults.isEmpty())) {
            // A size mismatch or empty result is reported as CANCELLED without consulting the
            // subclass.
            result = Result.CANCELLED
        } else if (isWaitingRequest) {
            result = getPermissionMessageResult(permissions, *grantResults)
        } else {
            logger.warning(
                String.format(
                    Locale.ROOT,
                    "Received result of unknown permission request (requestCode=%d).",
                    requestCode
                )
            )
            return
        }

        // Throws if the response holds a permission outside the manifest list, or if the subclass
        // returned a null result.
        val permissionMessage = getPermissionMessage(permissions, requestCode, result)
        EventBusProvider.post(permissionMessage)
    }

    /**
     * @return true if and only if the given permission is granted currently.
     */
    private fun hasPermission(context: Context, permission: String): Boolean {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * @return true if and only if ALL of the given permissions have been requested before. Note that even though all
     * requested previously, some might be denied right now. Use `ContextCompat.checkSelfPermission` for granted status
     * check.
     */
    private fun arePermissionsEverRequested(vararg permissions: String?): Boolean {
        for (permission in permissions) {
            if (!isPermissionEverRequested(permission)) {
                return false
            }
        }
        return true
    }

    /**
     * @return true if the given permission has been ever requested before. Note that even though the permission has been
     * requested previously, it might be denied right now. Use `ContextCompat.checkSelfPermission` for granted status
     * check.
     */
    private fun isPermissionEverRequested(permission: String?): Boolean {
        return requestedPermissionDatabase.isPermissionRequested(permission)
    }

    /**
     * Requests the given permissions from the user. The activity must implement [Delegate]; the result is posted
     * to [EventBusProvider] from [onRequestPermissionsResult].
     */
    private fun requestPermission(activity: Activity, vararg permissions: String?): Int {
        logger.debug(
            String.format(
                Locale.ROOT,
                "requestPermission(activity=[%s], permission=[%s])",
                activity,
                Arrays.toString(permissions)
            )
        )

        Validate.isInstanceOf(
            Delegate::class.java, activity,
            "The class must delegate onRequestPermissionsResult to the PermissionManager "
                    + "(indicated by the PermissionManager.Delegate interface)."
        )

        // First request gets 0, the next 1, and so on.
        val requestCode = requestCodeCounter.getAndIncrement()

        // Registered before the system request starts, so the answer is recognised when it
        // arrives.
        waitingRequests.add(requestCode)

        ActivityCompat.requestPermissions(activity, permissions, requestCode)

        return requestCode
    }

    private fun getPermissionMessage(
        permissions: Array<String>, requestCode: Int, result: Result?
    ): PermissionMessage {
        val bluetoothPermissions: MutableSet<Any?> = HashSet(listOf(*getManifestBluetoothPermissions()))
        for (permission in permissions) {
            // Every permission in the response must be one this manager requests.
            check(bluetoothPermissions.contains(permission)) { "Unexpected permission response." }
        }
        return PermissionAccessFineLocationResponse(requestCode, result!!)
    }

    interface Delegate

    object CallFromTestsOnly {
        @JvmStatic
        fun newInstance(requestedPermissionDatabase: RequestedPermissionDatabase): LocationPermissionManager {
            // Same version split as getInstance(), but with the database passed in.
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                LocationPermissionManagerImpl(requestedPermissionDatabase)
            } else {
                PreAndroid10LocationPermissionManagerImpl(requestedPermissionDatabase)
            }
        }

        @JvmStatic
        fun resetInstance() {
            instance = null
        }

        @JvmStatic
        fun setInstance(locationPermissionManager: LocationPermissionManager) {
            instance = locationPermissionManager
        }
    }

    companion object {
        const val TAG = "LocationPermissionManag"

        /**
         * Created lazily; getInstance() is synchronized, the test setters are not.
         */
        private var instance: LocationPermissionManager? = null

        @Synchronized
        @JvmStatic
        fun getInstance(): LocationPermissionManager {
            if (instance == null) {
                instance = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    LocationPermissionManagerImpl()
                } else {
                    PreAndroid10LocationPermissionManagerImpl()
                }
            }
            return instance!!
        }
    }
}
