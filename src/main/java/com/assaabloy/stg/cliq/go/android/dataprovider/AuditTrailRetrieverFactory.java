/*
 * Hands out one shared audit trail retriever, built lazily on the first request with
 * double-checked locking over a volatile field. The nested test hook can replace or clear that
 * field, and the next create call then returns the replacement or builds a fresh one.
 */
package com.assaabloy.stg.cliq.go.android.dataprovider;

import com.assaabloy.stg.cliq.android.common.util.log.Logger;

public final class AuditTrailRetrieverFactory {

    public static final String TAG = "AuditTrailRetrieverFactory";

    private static volatile AuditTrailRetriever instance;

    private AuditTrailRetrieverFactory() {}

    public static AuditTrailRetriever create() {
        // Reading the volatile field once into a local saves a second volatile read on the common
        // path.
        AuditTrailRetriever localInstance = instance;
        if (localInstance == null) {
            synchronized (AuditTrailRetrieverFactory.class) {
                localInstance = instance;
                if (localInstance == null) {
                    AuditTrailRetrieverImpl auditTrailRetrieverImpl = new AuditTrailRetrieverImpl();
                    instance = auditTrailRetrieverImpl;
                    localInstance = auditTrailRetrieverImpl;
                    Logger.debug(TAG,
                            String.format("New instance created: [%s])", auditTrailRetrieverImpl));
                }
            }
        }
        return localInstance;
    }

    /**
     * ONLY FOR USE BY TEST PROJECTS
     */
    static final class CallFromTestsOnly {

        private CallFromTestsOnly() {}

        public static void setInstance(AuditTrailRetriever fooInstance) {
            instance = fooInstance;
        }

        public static void resetInstance() {
            instance = null;
        }
    }
}
