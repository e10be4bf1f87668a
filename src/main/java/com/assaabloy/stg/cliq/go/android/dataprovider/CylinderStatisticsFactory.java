/*
 * Lazily builds one shared CylinderStatisticsImpl with double-checked locking on a volatile field.
 * A nested holder lets tests clear it, so the next create builds and logs a new instance.
 */
package com.assaabloy.stg.cliq.go.android.dataprovider;

import com.assaabloy.stg.cliq.go.android.domain.log.Logger;

public final class CylinderStatisticsFactory {

    public static final String TAG = "CylinderStatisticsFacto";

    private static volatile CylinderStatistics instance;

    private CylinderStatisticsFactory() {
    }

    public static CylinderStatistics create() {
        // The local copy avoids repeated volatile reads, and the re-check under the lock stops two
        // threads that both saw null from each building an instance.
        CylinderStatistics result = instance;
        if (result == null) {
            synchronized (CylinderStatisticsFactory.class) {
                result = instance;
                if (result == null) {
                    instance = result = new CylinderStatisticsImpl();
                    Logger.debug(TAG, String.format("New instance created: [%s])", instance));
                }
            }
        }
        return result;
    }

    public static final class CallFromTestsOnly {

        private CallFromTestsOnly() {
        }

        public static void resetInstance() {
            instance = null;
        }

    }

}
