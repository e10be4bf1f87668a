/*
 * Returns the shared cylinder repository, copying CylinderRepository.INSTANCE into a volatile
 * field on first use under double-checked locking and logging that once. Tests swap or clear the
 * field through the nested hook, so create returns whatever was set last or falls back to INSTANCE
 * again.
 */
package com.assaabloy.stg.cliq.go.android.dataprovider;

import com.assaabloy.stg.cliq.android.common.util.log.Logger;
import com.assaabloy.stg.cliq.go.android.domain.CylinderDto;

public final class CylinderRepositoryFactory {

    public static final String TAG = "CylinderRepositoryFactory";

    private static volatile Repository<CylinderDto> instance;

    private CylinderRepositoryFactory() {}

    public static Repository<CylinderDto> create() {
        Repository<CylinderDto> localInstance = instance;
        if (localInstance == null) {
            synchronized (CylinderRepositoryFactory.class) {
                localInstance = instance;
                if (localInstance == null) {
                    // The chained assignment stores the same object in the field and in the local
                    // that is returned.
                    instance = localInstance = CylinderRepository.INSTANCE;
                    Logger.debug(TAG,
                            String.format("New instance created: [%s])", localInstance));
                }
            }
        }
        return localInstance;
    }

    /**
     * ONLY FOR USE BY TEST PROJECTS
     */
    public static final class CallFromTestsOnly {

        private CallFromTestsOnly() {}

        public static void setInstance(Repository<CylinderDto> fooInstance) {
            instance = fooInstance;
        }

        public static void resetInstance() {
            instance = null;
        }
    }
}
