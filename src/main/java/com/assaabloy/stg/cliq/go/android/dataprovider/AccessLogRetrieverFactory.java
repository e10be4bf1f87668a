/*
 * Lazily builds one shared AccessLogRetrieverImpl using double-checked locking on a volatile
 * field. A nested holder lets tests clear it, so the next create builds and logs a new instance.
 */
package com.assaabloy.stg.cliq.go.android.dataprovider;

import com.assaabloy.stg.cliq.go.android.domain.log.Logger;

public final class AccessLogRetrieverFactory {

    public static final String TAG = "AccessLogRetrieverFacto";

    private static volatile AccessLogRetriever instance;

    private AccessLogRetrieverFactory() {
    }

    public static AccessLogRetriever create() {
        // Reading the volatile once into a local keeps the common path to one read; the second
        // check inside the lock stops two threads that both saw null from each creating an
        // instance.
        AccessLogRetriever result = instance;
        if (result == null) {
            synchronized (AccessLogRetrieverFactory.class) {
                result = instance;
                if (result == null) {
                    instance = result = new AccessLogRetrieverImpl();
                    Logger.debug(TAG, String.format("New instance created: [%s])", instance));
                }
            }
        }
        return result;
    }

    static final class CallFromTestsOnly {

        private CallFromTestsOnly() {
        }

        public static void resetInstance() {
            instance = null;
        }

    }

}
