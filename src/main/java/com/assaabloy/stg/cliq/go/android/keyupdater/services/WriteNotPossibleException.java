package com.assaabloy.stg.cliq.go.android.keyupdater.services;

/**
 * Indicates that a component experiences some state which makes it impossible
 * to write messages.
 *
 */
public class WriteNotPossibleException extends Exception {

    /**
     * This is a checked exception, so callers of ParentState.write must handle a refused write.
     */
    public WriteNotPossibleException(String message) {
        super(message);
    }
}
