package com.assaabloy.stg.cliq.go.android.backend.enrollment;

import com.assaabloy.stg.cliq.go.android.domain.log.Logger;

/**
 * Hands out one shared EnrollmentConnection, and with it one shared per-URL client cache.
 */
public final class EnrollmentConnectionFactory {

    public static final String TAG = "EnrollmentConnectionFac";
    /**
     * volatile ensures a thread that reads a non-null reference also sees the fully constructed
     * connection.
     */
    private static volatile EnrollmentConnection instance;

    private EnrollmentConnectionFactory() {
    }

    public static EnrollmentConnection create() {
        // we're going to use the singleton design pattern
        final EnrollmentConnection localInstance = instance; // do one volatile read

        if (localInstance != null) {
            return localInstance;
        } else {                        // note, do NOT return here if localInstance is null
            synchronized (EnrollmentConnectionFactory.class) {
                // have one thread enter the synchronized block
                if (instance == null) {   // note use instance, not localInstance
                    instance = new EnrollmentConnection();
                    Logger.debug(TAG,String.format("New instance created: [%s])", instance));
                }

                // and once we exit the synchronized block return instance
                // so other threads that are blocked from entering this synchronized
                // block can return
                return instance;
            }
        }
    }

    static final class CallFromTestsOnly {
        private CallFromTestsOnly() {
        }

        /**
         * The next create() builds a new connection, which starts with an empty client cache.
         */
        static void resetInstance() {
            instance = null;
        }
    }
}
