/*
 * Hands out one shared UserSessionManager, built lazily on the first create() call around a
 * CwmConnectionFactory connection, using double-checked locking. The nested CallFromTestsOnly
 * class lets tests replace or drop that instance.
 */
package com.assaabloy.stg.cliq.go.android.dataprovider;

import com.assaabloy.stg.cliq.go.android.backend.administration.CwmConnectionFactory;
import com.assaabloy.stg.cliq.go.android.domain.log.Logger;

public final class UserSessionManagerFactory {

    public static final String TAG = "UserSessionManagerFacto";

    /**
     * volatile, so a thread that reads it outside the lock sees an instance fully built by another
     * thread.
     */
    private static volatile UserSessionManager instance;

    private UserSessionManagerFactory() {
    }

    public static UserSessionManager create() {
        // The field is read once into a local, so an already-built instance costs a single
        // volatile read and no locking.
        UserSessionManager result = instance;
        if (result == null) {
            synchronized (UserSessionManagerFactory.class) {
                // Second read under the lock: two threads that both saw null would otherwise each
                // build an instance.
                result = instance;
                if (result == null) {
                    instance = result =
                            new UserSessionManagerImpl(CwmConnectionFactory.create());
                    Logger.debug(TAG, String.format("New instance created: [%s])", result));
                }
            }
        }
        return result;
    }

    public static final class CallFromTestsOnly {
        private CallFromTestsOnly() {
        }

        public static void setInstance(UserSessionManager userSessionManager) {
            instance = userSessionManager;
        }

        /**
         * After a reset, the next create() builds a fresh instance.
         */
        public static void resetInstance() {
            instance = null;
        }
    }
}
