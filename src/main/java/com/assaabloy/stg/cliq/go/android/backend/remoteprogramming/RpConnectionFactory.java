/*
 * Gives one shared RpConnection, created lazily on the first call to create with double-checked
 * locking on the class. The volatile field makes an instance built by one thread visible to the
 * others. The nested test helpers can swap in a given instance or clear it, so the next create
 * builds a new one.
 */
package com.assaabloy.stg.cliq.go.android.backend.remoteprogramming;

import com.assaabloy.stg.cliq.android.common.util.log.Logger;

public final class RpConnectionFactory {
    public static final String TAG = "RpConnectionFactory";

    /**
     * Null until the first create or after resetInstance.
     */
    private static volatile RpConnection instance;

    private RpConnectionFactory() {
        super(); // Don't allow instantiation
    }

    public static RpConnection create() {
        RpConnection result = instance;
        if (result == null) {
            // The field is read again under the lock, so two threads that both saw null still
            // create only one instance.
            synchronized (RpConnectionFactory.class) {
                result = instance;
                if (result == null) {
                    result = new RpConnection();
                    instance = result;
                    Logger.debug(TAG, String.format("New instance created: [%s])", result));
                }
            }
        }
        return result;
    }

    public static final class CallFromTestsOnly {

        private CallFromTestsOnly() {
            super();
        }

        /**
         * Replaces the shared instance directly, without locking. The next create returns this
         * value.
         */
        public static void setInstance(final RpConnection rpConnection) {
            instance = rpConnection;
        }

        public static void resetInstance() {
            instance = null;
        }
    }
}
