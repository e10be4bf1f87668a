/*
 * Holds one key and value fixed at construction as a Map.Entry whose setValue always throws
 * UnsupportedOperationException, which BiMap.entrySet uses for detached entry snapshots.
 */
package app.collect;

import java.util.Map;
import java.util.Objects;

class ImmutableEntry<K, V> implements Map.Entry<K, V> {

    private final K key;
    private final V value;

    ImmutableEntry(K key, V value) {
        this.key = key;
        this.value = value;
    }

    ImmutableEntry(Map.Entry<K, V> entry) {
        this(entry.getKey(), entry.getValue());
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Only another ImmutableEntry can be equal; entries of other Map.Entry classes never are,
        // even with the same key and value.
        if (obj == null || ImmutableEntry.class != obj.getClass()) {
            return false;
        }

        ImmutableEntry<?, ?> entry = (ImmutableEntry<?, ?>)obj;
        return Objects.equals(key, entry.key) &&
               Objects.equals(value, entry.value);
    }

    @Override
    public K getKey() {
        return key;
    }

    @Override
    public V getValue() {
        return value;
    }

    @Override
    public int hashCode() {
        return Objects.hash(key, value);
    }

    @Override
    public V setValue(V value) {
        throw new UnsupportedOperationException();
    }
}
