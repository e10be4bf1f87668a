/*
 * Holds one process-wide string key/value cache that must be set up with initialize before any
 * other call. initialize wraps the given Storage in a MemoryCachingStorage and then a
 * KeyTrackingStorage inside a private CacheStore. Every public method reads the cache field once
 * through getCache and forwards the call to that store. A call made before initialize throws
 * UninitializedException, and only the first initialize takes effect.
 */
package app.cache;

import app.chain.UninitializedException;
import app.function.Predicate;
import app.storage.KeyTrackingStorage;
import app.storage.MemoryCachingStorage;
import app.storage.Storage;

import java.util.Set;

public class CliqCache {
    private static final CliqCache INSTANCE = new CliqCache();
    /**
     * Volatile so a store published by initialize in one thread is seen by readers that never take
     * the lock.
     */
    private volatile CacheStore cache;

    private CliqCache() {
    }

    private CacheStore getCache() {
        // Read into a local once so the null check and the returned store are the same object.
        final CacheStore c = cache;
        if (c == null) {
            throw new UninitializedException("CliqCache");
        }

        return c;
    }

    public static CliqCache getInstance() {
        return INSTANCE;
    }

    public String getValue(final String key) {
        return getCache().getValue(key);
    }

    public Set<String> getKeys() {
        return getCache().getKeys();
    }

    public void initialize(final Storage storage) {
        // The class lock plus the null check make setup happen once; later calls are ignored, even
        // with a different Storage.
        synchronized (CliqCache.class) {
            if (cache == null) {
                cache = new CacheStore(storage);
            }
        }
    }

    public void removeIf(final app.function.Predicate<String> predicate) {
        getCache().removeIf(predicate);
    }

    public void removeValue(final String key) {
        getCache().remove(key);
    }

    public void putValue(final String key, final String value) {
        getCache().put(key, value);
    }

    private static class CacheStore {
        private final KeyTrackingStorage store;

        CacheStore(final Storage internalStorage) {
            final Storage cachingStorage = new MemoryCachingStorage(internalStorage);
            this.store = new KeyTrackingStorage(cachingStorage);
        }

        String getValue(final String key) {
            return store.getString(key);
        }

        Set<String> getKeys() {
            return store.getKeys();
        }

        void removeIf(Predicate<String> predicate) {
            // Walks the tracked key set and removes each key the predicate accepts, through the
            // same remove used by removeValue.
            for (final String key : store.getKeys()) {
                if (predicate.test(key)) {
                    remove(key);
                }
            }
        }

        void put(String key, String value) {
            store.putString(key, value);
        }

        void remove(String key) {
            store.remove(key);
        }
    }
}
