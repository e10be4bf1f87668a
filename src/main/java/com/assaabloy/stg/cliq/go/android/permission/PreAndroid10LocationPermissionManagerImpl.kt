/*
 * Maps a permission result to GRANTED or DENIED from the first fine location entry alone, marking
 * that permission as requested; other entries are ignored.
 */
package com.assaabloy.stg.cliq.go.android.permission

import android.Manifest
import android.content.pm.PackageManager
import com.assaabloy.stg.cliq.go.android.permission.messages.PermissionMessage.Result

internal class PreAndroid10LocationPermissionManagerImpl(
    private val requestedPermissionDb: RequestedPermissionDatabase = RequestedPermissionDatabase()
) : LocationPermissionManager(requestedPermissionDb) {

    override fun getManifestBluetoothPermissions(): Array<String?> {
        return arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
    }

    override fun getPermissionMessageResult(permissions: Array<String>, vararg grantResults: Int): Result? {
        for (i in permissions.indices) {
            if (Manifest.permission.ACCESS_FINE_LOCATION == permissions[i]) {
                requestedPermissionDb.setPermissionRequested(permissions[i])
                return if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    Result.GRANTED
                } else {
                    Result.DENIED
                }
            }
        }
        // Reached only when no fine location entry is present; onRequestPermissionsResult then
        // receives null as the result.
        return null
    }
}
