/*
 * Per-device conversation operations; State passes its serial number as the key when setting or
 * removing its state.
 */
package com.assaabloy.stg.cliq.go.android.keyupdater.services.usb.pd;

interface KeyConversationHandler {

    void startIdentifying(String key);

    void continueIdentifying(String key);

    void startUpdate(String key);

    void handleKeyResponse(String key, byte[] response);

    void setState(String key, State state);

    void removeState(String key);
}
