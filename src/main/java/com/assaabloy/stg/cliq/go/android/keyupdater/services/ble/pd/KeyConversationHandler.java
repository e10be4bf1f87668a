package com.assaabloy.stg.cliq.go.android.keyupdater.services.ble.pd;

/**
 * Keeps track of the key conversation between the mobile device and the PD receiving the
 * CLIQ Connect Key.
 */
interface KeyConversationHandler {

    /**
     * Every operation is keyed by the PD's MAC address, with at most one current state per
     * address.
     */
    void startIdentifying(String macAddress);

    void handleKeyResponse(String macAddress, byte[] bytes);

    void startUpdate(String macAddress);

    /**
     * States also call this to move themselves to the next state.
     */
    void setState(String macAddress, State newState);

    void removeState(String macAddress);

}
