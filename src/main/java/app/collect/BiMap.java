/*
 * Keeps a one-to-one map in two HashMaps, forward from key to value and inverse from value to key,
 * and every mutating method updates both under one write lock so each value maps back to exactly
 * one key. Readers take the shared read lock, so lookups may run at the same time while writes are
 * exclusive. forcePut is the single insertion path; put and putAll go through it, and inserting a
 * value already held by another key evicts that other key. keySet, values and entrySet return
 * snapshot copies, so later changes to the map do not show in them.
 */
package app.collect;

import app.validation.Preconditions;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class BiMap<K, V> implements Map<K, V> {

    /**
     * Key-to-value direction; its contents alone decide size, emptiness, equality and hash code.
     */
    private final Map<K, V> forward;
    /**
     * Value-to-key mirror of forward with the same entries reversed, so containsValue and values
     * need no scan of forward.
     */
    private final Map<V, K> inverse;
    private final Lock readLock;
    private final Lock writeLock;

    public BiMap() {
        this(new HashMap<K, V>(), new HashMap<V, K>());
    }

    private BiMap(HashMap<K, V> forward, HashMap<V, K> inverse) {
        this.forward = forward;
        this.inverse = inverse;
        // One ReentrantReadWriteLock supplies both locks, so readers share access and a writer
        // excludes everyone; its write lock is reentrant, which putAll relies on when it calls
        // forcePut while already holding it.
        ReadWriteLock lock = new ReentrantReadWriteLock();
        readLock = lock.readLock();
        writeLock = lock.writeLock();
    }

    public PutResult<K, V> forcePut(K key, V value) {
        // A null key or value throws NullPointerException before the lock is taken.
        Preconditions.checkNotNull(key);
        Preconditions.checkNotNull(value);
        writeLock.lock();
        try {
            V oldValue = forward.put(key, value);
            // Re-putting the same pair changes nothing in either map, so it returns early with the
            // put pair itself as the result.
            if (value.equals(oldValue)) {
                return new PutResult<>(key, value);
            }
            // Remove the old value from the inverse direction first (in case it exists).
            if (oldValue != null) {
                inverse.remove(oldValue);
            }
            // If another key already held this value, inverse.put returns it and that key is
            // dropped from forward so the value stays unique; oldKey can't be key here, since that
            // case returned early. E.g. with {a→1, b→2}, forcePut(a, 2) removes 1 from inverse,
            // points 2 at a, removes b, leaving {a→2} and returning PutResult(b, 1).
            K oldKey = inverse.put(value, key);
            if (oldKey != null) {
                forward.remove(oldKey);
            }
            // The result pairs the evicted key (or null) with the put key's previous value (or
            // null).
            return new PutResult<>(oldKey, oldValue);
        }
        finally {
            writeLock.unlock();
        }
    }

    @Override
    public Set<V> values() {
        readLock.lock();
        Set<V> set;
        try {
            // Keys of inverse are exactly the values, so they are copied while the lock is held.
            set = new HashSet<>(inverse.keySet());
        }
        finally {
            readLock.unlock();
        }
        return Collections.unmodifiableSet(set);
    }

    public void clear() {
        writeLock.lock();
        try {
            forward.clear();
            inverse.clear();
        }
        finally {
            writeLock.unlock();
        }
    }

    public boolean containsKey(Object key) {
        readLock.lock();
        try {
            return forward.containsKey(key);
        }
        finally {
            readLock.unlock();
        }
    }

    public boolean containsValue(Object value) {
        readLock.lock();
        try {
            return inverse.containsKey(value);
        }
        finally {
            readLock.unlock();
        }
    }

    public Set<Entry<K, V>> entrySet() {
        // Each entry is copied into an ImmutableEntry under the read lock, so adding to or
        // removing from the returned set never touches this map, and setValue on its entries
        // throws.
        Set<Entry<K, V>> set = new HashSet<>();
        readLock.lock();
        try {
            for (Entry<K, V> entry : this.forward.entrySet()) {
                set.add(new ImmutableEntry<>(entry));
            }
        }
        finally {
            readLock.unlock();
        }
        return set;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Requires exactly the BiMap class, so a plain Map with the same entries is never equal to
        // a BiMap; only forward is compared because inverse follows from it.
        if (obj == null || BiMap.class != obj.getClass()) {
            return false;
        }

        BiMap<?, ?> map = (BiMap<?, ?>)obj;
        return Objects.equals(forward, map.forward);
    }

    public V get(Object key) {
        readLock.lock();
        try {
            return forward.get(key);
        }
        finally {
            readLock.unlock();
        }
    }

    public int hashCode() {
        return Objects.hash(forward);
    }

    public boolean isEmpty() {
        readLock.lock();
        try {
            return forward.isEmpty();
        }
        finally {
            readLock.unlock();
        }
    }

    public Set<K> keySet() {
        readLock.lock();
        Set<K> set;
        try {
            set = new HashSet<>(forward.keySet());
        }
        finally {
            readLock.unlock();
        }
        return Collections.unmodifiableSet(set);
    }

    /**
     * Returns the key's previous value, or null if it was new; re-putting the same pair returns
     * that same value, which is also the previous one.
     */
    public V put(K key, V value) {
        return forcePut(key, value).getValue();
    }

    public void putAll(Map<? extends K, ? extends V> m) {
        // Readers stay blocked until the whole loop ends; since every entry goes through forcePut,
        // a later entry can evict a key added earlier in the same call if they share a value.
        writeLock.lock();
        try {
            for (Entry<? extends K, ? extends V> e : m.entrySet()) {
                forcePut(e.getKey(), e.getValue());
            }
        }
        finally {
            writeLock.unlock();
        }
    }

    public V remove(Object key) {
        // A null key throws NullPointerException; an absent key returns null and leaves inverse
        // untouched.
        Preconditions.checkNotNull(key);
        writeLock.lock();
        try {
            Object oldValue = forward.remove(key);
            if (oldValue != null) {
                inverse.remove(oldValue);
            }
            return (V)oldValue;
        }
        finally {
            writeLock.unlock();
        }
    }

    public int size() {
        readLock.lock();
        try {
            return forward.size();
        }
        finally {
            readLock.unlock();
        }
    }

    /**
     * Result of a forced put operation that contains the old entry that was in the map (if any).
     *
     * @param <K> the entry key.
     * @param <V> the entry value.
     */
    public static class PutResult<K, V> {

        /**
         * Key that held the put value and was evicted, or the put key itself when the pair was
         * already present; null when no key was evicted.
         */
        private final K key;
        /**
         * Previous value of the put key, or null if the key was new.
         */
        private final V value;

        PutResult(K key, V value) {
            this.key = key;
            this.value = value;
        }

        /**
         * Returns the value of the entry that was in the map under the given key (possibly {@code null} if no such entry
         * existed).
         */
        public V getValue() {
            return value;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null || PutResult.class != obj.getClass()) {
                return false;
            }

            PutResult<?, ?> result = (PutResult<?, ?>)obj;
            return Objects.equals(key, result.key) &&
                   Objects.equals(value, result.value);
        }

        @Override
        public int hashCode() {
            return Objects.hash(key, value);
        }
    }
}
