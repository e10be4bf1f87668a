package com.assaabloy.stg.cliq.go.android.keyupdater.services;

/**
 * Child state for communication components.
 */
public interface ChildState {

    /**
     * Initialize the child.
     */
    public void init();

    /**
     * Handle a received message.
     * @param message The received message.
     */
    public void handle(byte[] message);
}
