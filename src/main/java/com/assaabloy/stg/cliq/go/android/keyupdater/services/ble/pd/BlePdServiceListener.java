package com.assaabloy.stg.cliq.go.android.keyupdater.services.ble.pd;

import client.backend.HttpResponseCode;
import com.assaabloy.stg.cliq.go.android.backend.ServerEndpoint;
import com.assaabloy.stg.cliq.go.android.domain.CliqKey;

/**
 * Is notified upon status changes for the Connect Keys that are handled over BLE.
 */
public interface BlePdServiceListener {

    /** Called when the current status for a Connect Key is changed */
    void onBlePdStatusChanged(String macAddress, BlePdStatus blePdStatus);

    /** Called when a BLE Connect Key was successfully identified. */
    void onBlePdIdentified(String macAddress, CliqKey cliqKey);

    /** Called when a BLE PD reports that it believes itself to be broken */
    void onBlePdBroken(String macAddress);

    /**
     * Called when a BLE Connect Key update failed.
     *
     * @param endpoint determines to which endpoint the update request failed
     * @param httpResponseCode obtained from the server upon a failed update attempt.
     */
    void onBlePdUpdateFailed(String macAddress, ServerEndpoint endpoint, HttpResponseCode httpResponseCode);

}
