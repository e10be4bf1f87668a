/*
 * Turns the platform's per-permission grant results into one GRANTED or DENIED outcome by folding
 * them through small state objects, and records in RequestedPermissionDatabase that fine location
 * was requested.
 */
package com.assaabloy.stg.cliq.go.android.permission

import android.Manifest
import android.content.pm.PackageManager
import com.assaabloy.stg.cliq.go.android.permission.messages.PermissionMessage.Result

internal class LocationPermissionManagerImpl(
    private val requestedPermissionDatabase: RequestedPermissionDatabase = RequestedPermissionDatabase()
) : LocationPermissionManager(requestedPermissionDatabase) {

    override fun getManifestBluetoothPermissions(): Array<String?> {
        return arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
    }

    /**
     * Results are read pairwise by index; the base class calls this only when both arrays have the
     * same non-zero length. Only the first fine location entry decides: [coarse denied, fine
     * granted] stays Initial, then turns Granted, giving GRANTED; a list without fine location
     * also gives GRANTED.
     */
    override fun getPermissionMessageResult(permissions: Array<String>, vararg grantResults: Int): Result {
        var state: PermissionState = InitialState()
        for (i in permissions.indices) {
            state = state.onPermissionResult(requestedPermissionDatabase, permissions[i], grantResults[i])
        }
        return state.result
    }

    private interface PermissionState {
        val result: Result

        fun onPermissionResult(db: RequestedPermissionDatabase, permission: String, grantResult: Int): PermissionState
    }

    private class InitialState : PermissionState {
        override val result: Result
            get() = Result.GRANTED

        override fun onPermissionResult(db: RequestedPermissionDatabase, permission: String, grantResult: Int): PermissionState {
            // Other permissions leave the state unchanged; fine location is marked as requested
            // whether or not it was granted.
            return if (permission == Manifest.permission.ACCESS_FINE_LOCATION
                && grantResult != PackageManager.PERMISSION_GRANTED
            ) {
                db.setPermissionRequested(permission)
                DeniedState()
            } else if (permission == Manifest.permission.ACCESS_FINE_LOCATION) {
                db.setPermissionRequested(permission)
                GrantedState()
            } else {
                // Keep current state.
                this
            }
        }
    }

    /**
     * Terminal: later entries, even another fine location result, cannot change the outcome.
     */
    private class GrantedState : PermissionState {
        override val result: Result
            get() = Result.GRANTED

        override fun onPermissionResult(db: RequestedPermissionDatabase, permission: String, grantResult: Int): PermissionState {
            // Keep current state.
            return this
        }
    }

    private class DeniedState : PermissionState {
        override val result: Result
            get() = Result.DENIED

        override fun onPermissionResult(db: RequestedPermissionDatabase, permission: String, grantResult: Int): PermissionState {
            // Keep current state.
            return this
        }
    }
}
