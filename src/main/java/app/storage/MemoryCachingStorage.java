/*
 * Caches an inner Storage's values in a HashMap and writes changes through to it. A key mapped to
 * null records a value known to be absent, so misses are cached as well. A read-write lock guards
 * the map. Arrays are copied on the way in and out, so callers cannot alter cached contents.
 */
package app.storage;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import kotlin.jvm.internal.Intrinsics;

/**
 * Thread: Any
 */
public final class MemoryCachingStorage implements Storage {
    private final Storage storage;
    /**
     * Plain HashMap, so every access must hold one of the locks.
     */
    private final Map<String, byte[]> cache;
    private final Lock readLock;
    private final Lock writeLock;

    public MemoryCachingStorage(@NotNull Storage innerStorage) {
        Intrinsics.checkNotNullParameter(innerStorage, "innerStorage");
        this.storage = innerStorage;
        this.cache = new HashMap<>();
        final ReentrantReadWriteLock reentrantReadWriteLock = new ReentrantReadWriteLock();
        final Lock readLock = reentrantReadWriteLock.readLock();
        Intrinsics.checkNotNullExpressionValue(readLock, "reentrantReadWriteLock.readLock()");
        this.readLock = readLock;
        final Lock writeLock = reentrantReadWriteLock.writeLock();
        Intrinsics.checkNotNullExpressionValue(writeLock, "reentrantReadWriteLock.writeLock()");
        this.writeLock = writeLock;
    }

    @Override
    public void put(@NotNull String key, @NotNull byte[] value) {
        Intrinsics.checkNotNullParameter(key, "key");
        Intrinsics.checkNotNullParameter(value, "value");
        this.writeLock.lock();
        try {
            final byte[] oldValue = this.cache.put(key, ByteArrays.copy(value));
            // Skips the inner write when the cached bytes already match. A key not yet cached has
            // an old value of null, so its first put always writes through.
            if (!Arrays.equals(oldValue, value)) {
                this.storage.put(key, value);
            }
        } finally {
            this.writeLock.unlock();
        }
    }

    @Override
    public void remove(@NotNull String key) {
        Intrinsics.checkNotNullParameter(key, "key");
        this.writeLock.lock();
        try {
            if (this.cache.containsKey(key)) { //Wurde der Wert schon vom inneren Speicher gelesen?
                if (this.cache.put(key, null) != null) { //Wenn der Wert existiert (null als Wert bedeutet, dass der Wert nicht existiert)
                    this.storage.remove(key);
                }
            } else {
                // The state of an uncached key is unknown, so the remove is always forwarded.
                this.storage.remove(key);
                this.cache.put(key, null); //null als Wert bedeutet, dass der Wert nicht existiert
            }
        } finally {
            this.writeLock.unlock();
        }
    }

    @Nullable
    @Override
    public byte[] get(@NotNull String key) {
        Intrinsics.checkNotNullParameter(key, "key");
        this.readLock.lock();
        try {
            //Wurde der Wert schon vom inneren Speicher gelesen?
            if (this.cache.containsKey(key)) {
                final byte[] value = this.cache.get(key);
                return ByteArrays.copy(value);
            }
        } finally {
            this.readLock.unlock();
        }
        // A read lock cannot be upgraded, so it is released and the write lock taken. Another
        // thread may load the key in between, hence the second check.
        this.writeLock.lock();
        try {
            //Wurde der Wert schon vom inneren Speicher gelesen?
            if (this.cache.containsKey(key)) {
                final byte[] value = this.cache.get(key);
                return ByteArrays.copy(value);
            }
            //Wenn der Wert noch nicht im Cache ist, dann auslesen und cachen
            final byte[] value = this.storage.get(key);
            // A null result is cached too, so later gets for an absent key do not reach the inner
            // storage.
            this.cache.put(key, value);
            return ByteArrays.copy(value);
        } finally {
            this.writeLock.unlock();
        }
    }
}
