/*
 * Wraps another Storage and keeps an index of the keys stored through it. Each value goes to the
 * inner storage under "data." plus its key. The key set is serialized as a count followed by
 * writeUTF strings and rewritten under "meta.keys" whenever it changes. The constructor loads that
 * index once. put and remove update the index and the value under one write lock, while reads take
 * the read lock.
 */
package app.storage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import kotlin.jvm.internal.Intrinsics;

/**
 * Thread: Any
 */
public final class KeyTrackingStorage implements Storage {
    private final Storage storage;
    /**
     * Concurrent set, so getKeys can return a live read-only view of it; it mirrors the
     * "meta.keys" entry.
     */
    private final Set<String> keys;
    private final Lock readLock;
    private final Lock writeLock;

    public KeyTrackingStorage(@NotNull Storage innerStorage) {
        Intrinsics.checkNotNullParameter(innerStorage, "innerStorage");
        this.storage = innerStorage;
        this.keys = Collections.newSetFromMap(new ConcurrentHashMap<>());
        final ReentrantReadWriteLock reentrantReadWriteLock = new ReentrantReadWriteLock();
        final Lock readLock = reentrantReadWriteLock.readLock();
        Intrinsics.checkNotNullExpressionValue(readLock, "reentrantReadWriteLock.readLock()");
        this.readLock = readLock;
        final Lock writeLock = reentrantReadWriteLock.writeLock();
        Intrinsics.checkNotNullExpressionValue(writeLock, "reentrantReadWriteLock.writeLock()");
        this.writeLock = writeLock;
        // Runs last, after the inner storage and the set exist; a corrupt index makes construction
        // fail with StorageException.
        loadKeys();
    }

    /**
     * Persists only when the key is new, so repeated puts of the same key do not rewrite the
     * index.
     */
    private void addKey(@NotNull String key) {
        if (this.keys.add(key)) {
            saveKeys();
        }
    }

    /**
     * Rebuilds the set from the inner storage, and a missing entry leaves it empty. Example: bytes
     * 00 00 00 01, then 00 01 61 (writeUTF of "a"), give the set {a}.
     */
    private void loadKeys() {
        this.keys.clear();
        final byte[] byteArray = this.storage.get("meta.keys");
        if (byteArray != null) {
            try (DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(byteArray))) {
                final int size = dataInputStream.readInt();
                for (int i = 0; i < size; i = i + 1) {
                    final String keyInByteArray = dataInputStream.readUTF();
                    this.keys.add(keyInByteArray);
                }
            } catch (IOException cause) {
                throw new StorageException("Could not load keys.", cause);
            }
        }
    }

    private void removeKey(@NotNull String key) {
        if (this.keys.remove(key)) {
            saveKeys();
        }
    }

    private void saveKeys() {
        // The capacity is only an estimate of 4 bytes for the count plus 3 per key; the stream
        // grows as needed.
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(4 + this.keys.size() * 3);
        try (DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream)) {
            dataOutputStream.writeInt(this.keys.size());
            for (String key : this.keys) {
                dataOutputStream.writeUTF(key);
            }
        } catch (IOException cause) {
            throw new StorageException("Could not store keys.", cause);
        }
        final byte[] byteArray = byteArrayOutputStream.toByteArray();
        Intrinsics.checkNotNullExpressionValue(byteArray, "byteArrayOutputStream.toByteArray()");
        this.storage.put("meta.keys", byteArray);
    }

    @Override
    public void put(@NotNull String key, @NotNull byte[] value) {
        Intrinsics.checkNotNullParameter(key, "key");
        Intrinsics.checkNotNullParameter(value, "value");
        this.writeLock.lock();
        try {
            // The "data." prefix keeps user keys from colliding with the "meta.keys" index entry.
            addKey(key);
            this.storage.put("data." + key, value);
        } finally {
            this.writeLock.unlock();
        }
    }

    @Override
    public void remove(@NotNull String key) {
        Intrinsics.checkNotNullParameter(key, "key");
        this.writeLock.lock();
        try {
            // An unknown key leaves the index untouched, but its data entry is still removed.
            removeKey(key);
            this.storage.remove("data." + key);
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
            return this.storage.get("data." + key);
        } finally {
            this.readLock.unlock();
        }
    }

    @NotNull
    public Set<String> getKeys() {
        this.readLock.lock();
        try {
            // The view wraps the live set, not a copy, so it reflects later puts and removes; the
            // lock only covers creating it.
            final Set<String> unmodifiable = Collections.unmodifiableSet(this.keys);
            Intrinsics.checkNotNullExpressionValue(unmodifiable, "Collections.unmodifiableSet(keys)");
            return unmodifiable;
        } finally {
            this.readLock.unlock();
        }
    }

    @Nullable
    public String getString(@NotNull String key) {
        Intrinsics.checkNotNullParameter(key, "key");
        // Goes through get, so the prefix and locking apply. Bytes not written by putString, such
        // as ones too short for the length prefix, raise StorageException.
        final byte[] byteArray = get(key);
        if (byteArray != null) {
            try (DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(byteArray))) {
                return dataInputStream.readUTF();
            } catch (IOException cause) {
                throw new StorageException("Could not load value.", cause);
            }
        }
        return null;
    }

    public void putString(@NotNull String key, @NotNull String value) {
        Intrinsics.checkNotNullParameter(key, "key");
        Intrinsics.checkNotNullParameter(value, "value");
        // The capacity is a hint. writeUTF adds a two-byte length and fails for encodings over
        // 65535 bytes, which is reported as StorageException.
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(value.length());
        try (DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream)) {
            dataOutputStream.writeUTF(value);
        } catch (IOException cause) {
            throw new StorageException("Could not store value.", cause);
        }
        final byte[] byteArray = byteArrayOutputStream.toByteArray();
        Intrinsics.checkNotNullExpressionValue(byteArray, "byteArrayOutputStream.toByteArray()");
        put(key, byteArray);
    }
}
