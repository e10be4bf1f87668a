/*
 * Marks the outcome of a coarse-location permission request as its own PermissionMessage subtype,
 * holding only the request code and result given to the superclass.
 */
package com.assaabloy.stg.cliq.go.android.permission.messages;

public class PermissionAccessCoarseLocationResponse extends
        PermissionMessage {

    public PermissionAccessCoarseLocationResponse(int requestCode, Result result) {
        super(requestCode, result);
    }
}
