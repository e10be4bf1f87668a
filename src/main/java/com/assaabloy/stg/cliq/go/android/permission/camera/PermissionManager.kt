package com.assaabloy.stg.cliq.go.android.permission.camera

import android.content.pm.PackageManager
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts.RequestPermission
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

/**
 * Construct this while the activity is being initialised, since registerForActivityResult throws
 * once the activity has reached STARTED.
 */
class PermissionManager(val activity: ComponentActivity, val permission: String) {

    /**
     * Set only when the system dialog is launched, not when permission is already granted or a
     * rationale is shown.
     */
    var hasPermissionEverBeenRequested = false
    private lateinit var onGranted : () -> Unit
    private lateinit var onDenied : () -> Unit
    private lateinit var onShowRationale : () -> Unit

    // Register the permissions callback, which handles the user's response to the
    // system permissions dialog. Save the return value, an instance of
    // ActivityResultLauncher.
    private val requestPermissionLauncher =
        activity.registerForActivityResult(RequestPermission()
        ) { isGranted: Boolean ->
            if (isGranted) {
                // Permission is granted.
                onGranted()
            } else {
                onDenied()
            }
        }

    /**
     * Exactly one callback runs right away, unless the dialog is launched; then onGranted or
     * onDenied runs later with the result.
     */
    fun requestPermission(onGranted : () -> Unit, onShowRationale : () -> Unit, onDenied : () -> Unit){
        // Callbacks are stored before branching because the launcher result reads them; a later
        // call replaces them.
        this.onDenied = onDenied
        this.onGranted = onGranted
        this.onShowRationale = onShowRationale

        when {
            ContextCompat.checkSelfPermission(this.activity, permission) ==
                    PackageManager.PERMISSION_GRANTED -> {
                // You can use the API that requires the permission.
                this.onGranted()
            }
            // A rationale takes precedence, and in that case no dialog is launched.
            ActivityCompat.shouldShowRequestPermissionRationale(this.activity,
                permission) -> {

                // Provide an additional rationale to the user.
                this.onShowRationale()
            }
            else -> {
                // You can directly ask for the permission.
                // The registered ActivityResultCallback gets the result of this request.
                hasPermissionEverBeenRequested = true
                requestPermissionLauncher.launch(permission)
            }
        }
    }
}
