/*
 * Hands out one lazily created, shared CwmConnection using double-checked locking on a volatile
 * field; tests can drop it with resetInstance.
 */
package com.assaabloy.stg.cliq.go.android.backend.administration;

import com.assaabloy.stg.cliq.go.android.domain.log.Logger;

public final class CwmConnectionFactory {

    public static final String TAG = "CwmConnectionFactory";

    private static volatile CwmConnection instance;

    private CwmConnectionFactory() {
    }

    /**
     * Returns the CwmConnection singleton, creating it if needed.
     *
     * @return the CwmConnection instance.
     */
    public static CwmConnection create() {

        // Reading the volatile field into a local once saves a second volatile read on the common
        // path where the instance already exists.
        CwmConnection local = instance;
        if (local == null) {
            synchronized (CwmConnectionFactory.class) {
                // Checked again under the lock, so two threads racing past the first check still
                // create only one connection.
                local = instance;
                if (local == null) {
                    instance = local = new CwmConnection();
                    Logger.debug(TAG, String.format("New instance created: [%s])", local));
                }
            }
        }
        return local;

    }

    static final class CallFromTestsOnly {
        private CallFromTestsOnly() {

        }

        static void resetInstance() {
            CwmConnectionFactory.instance = null;
        }
    }
}
