/*
 * Adds no state, but its own class keeps equals from matching other PermissionMessage kinds.
 */
package com.assaabloy.stg.cliq.go.android.permission.messages

class PermissionAccessFineLocationResponse(requestCode: Int, result: PermissionMessage.Result) :
    PermissionMessage(requestCode, result)
