/*
 * Returns the shared key repository, copying KeyRepository.INSTANCE into a volatile field on first
 * use under double-checked locking. The nested test hook can set or clear the field; after a
 * reset, the next create call falls back to INSTANCE and logs again.
 */
package com.assaabloy.stg.cliq.go.android.dataprovider;

import com.assaabloy.stg.cliq.android.common.util.log.Logger;
import com.assaabloy.stg.cliq.go.android.domain.KeyDto;

public final class KeyRepositoryFactory {

    public static final String TAG = "KeyRepositoryFactory";

    private static volatile Repository<KeyDto> instance;

    private KeyRepositoryFactory() {}

    /**
     * The unsynchronized read lets every call after the first skip the lock.
     */
    public static Repository<KeyDto> create() {
        Repository<KeyDto> localInstance = instance;
        if (localInstance == null) {
            synchronized (KeyRepositoryFactory.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = KeyRepository.INSTANCE;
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

        public static void setInstance(Repository<KeyDto> fooInstance) {
            instance = fooInstance;
        }

        public static void resetInstance() {
            instance = null;
        }
    }
}
