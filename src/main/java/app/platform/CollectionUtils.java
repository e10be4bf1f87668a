/*
 * Helpers that compare and hash collections as multisets, ignoring element order, and that get an
 * ArrayList or HashMap from a general collection or map.
 */
package app.platform;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class CollectionUtils {

    public static <T> boolean equalsUnordered(Collection<T> obj1, Object obj2) {
        if (obj1 == obj2) {
            return true;
        }
        // Both arguments must share one runtime class, so an ArrayList and a LinkedList with equal
        // elements compare false.
        if (obj1 == null || obj2 == null || obj1.getClass() != obj2.getClass()) {
            return false;
        }

        Collection<T> c2 = (Collection<T>)obj2;
        return containsSameElements(obj1, c2);
    }

    /**
     * Returns a boolean indicating if two collections have the same contents.
     *
     * @param c1  the first collection.
     * @param c2  the second collection.
     * @param <T> the collection element type.
     *
     * @return {@code true} if the two collection have the same contents; otherwise {@code false}.
     */
    private static <T> boolean containsSameElements(Collection<T> c1, Collection<T> c2) {
        if (c1.size() != c2.size()) {
            return false;
        }

        // Counts each element of c1, then takes one off per element of c2 and fails at the first
        // with no count left; e.g. [a, a, b] vs [a, b, b] gives a=2, b=1, then a→1, b removed, and
        // the second b finds none.
        Map<T, Integer> counts = new HashMap<>();
        for (T item : c1) {
            counts.put(item, counts.getOrDefault(item, 0) + 1);
        }
        for (T item : c2) {
            Integer count = counts.get(item);
            if (count == null) {
                return false;
            }
            if (count == 1) {
                counts.remove(item);
            } else {
                counts.put(item, count - 1);
            }
        }
        return counts.isEmpty();
    }

    public static <T> int unorderedHashCode(Collection<T> collection) {
        // XOR makes the result independent of order, starting from the size; a pair of equal
        // elements cancels, so [x, x] and [y, y] both hash to 2.
        int hashCode = collection.size();
        for (T t : collection) {
            hashCode ^= t == null ? 0 : t.hashCode();
        }
        return hashCode;
    }

    public static <T extends Serializable> ArrayList<T> asArrayList(Collection<T> collection) {
        // Returns the argument itself when it already is an ArrayList, so the caller's changes
        // reach the original; otherwise a copy.
        if (collection instanceof ArrayList) {
            return (ArrayList<T>)collection;
        }
        return new ArrayList<>(collection);
    }

    public static <T extends Serializable, E extends Serializable> HashMap<T, E> asHashMap(Map<T, E> map) {
        // Same rule as asArrayList: an existing HashMap is returned as is, anything else is
        // copied.
        if (map instanceof HashMap) {
            return (HashMap<T, E>)map;
        }
        return new HashMap<>(map);
    }
}
