package com.assaabloy.stg.cliq.go.android.keyupdater.services;

import androidx.annotation.NonNull;

import com.assaabloy.stg.cliq.go.android.domain.CliqKey;

/**
 * Parent state for communication components.
 *
 * Includes methods for receiving messages and status updates from child
 * states and for holding the key.
 *
 */
public interface ParentState {

    /**
     * Gets the key.
     * @return the key
     */
    CliqKey getKey();

    /**
     * Sets the key.
     * @param key the key
     */
    void setKey(CliqKey key);

    /**
     * Starts transmitting periodic keep alive messages.
     */
    void startKeepAlive();

    /**
     * Stops transmitting periodic keep alive messages.
     */
    void stopKeepAlive();

    /**
     * Write a message.
     *
     * @param message Message to write
     * @throws WriteNotPossibleException when message could not be sent
     */
    void write(byte[] message) throws WriteNotPossibleException;

    /**
     * Write a message.
     *
     * @param message Message to write
     */
    void writeWithResend(byte[] message);

    /**
     * Called when a child state is succeeding.
     *
     * @param messageResId Resource id of the message
     */
    void onChildStateSucceeded(int messageResId);

    /**
     * Called when a child state had failed.
     *
     * @param messageResId Resource id of the message
     * @param formatArgs Format arguments for the message
     */
    void onChildStateFailed(int messageResId, @NonNull String traceText,
                            Object... formatArgs);

    /**
     * Called when a child state is updating status.
     *
     * @param messageResId Resource id of the message
     * @param formatArgs Format arguments for the message
     */
    void onChildStateNotification(int messageResId, @NonNull String traceText,
                                  Object... formatArgs);
}
