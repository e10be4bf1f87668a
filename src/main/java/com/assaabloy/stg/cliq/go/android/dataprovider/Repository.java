/*
 * Defines lookup and refresh operations over items of type T. An item can be found by the tuple
 * aaCode, mksName, gr and uid, by a CliqIdentity, or by display name. The plain get methods may
 * return null. Each nullSafeGet default calls the matching get and turns a null result into an
 * IllegalStateException, so callers that require the item can skip their own null check. The
 * refresh methods may fail with cylinder or key fetch exceptions.
 */
package com.assaabloy.stg.cliq.go.android.dataprovider;

import app.key.CliqIdentity;

import java.util.List;
import java.util.Map;

public interface Repository<T> {

    T get(int aaCode, String mksName, int gr, int uid);
    T get(CliqIdentity cliqIdentity);
    T get(String displayName);

    default T nullSafeGet(int aaCode, String mksName, int gr, int uid) {
        T item = get(aaCode, mksName, gr, uid);
        if (item == null) {
            // The int arguments are autoboxed for the %s placeholders, so the message shows their
            // decimal values.
            throw new IllegalStateException(String.format("Item with aaCode='%s', mksName='%s', " +
                    "gr='%s', uid='%s'was not selected in the repository.", aaCode, mksName, gr, uid));
        }
        return item;
    }
    default T nullSafeGet(CliqIdentity cliqIdentity) {
        T item = get(cliqIdentity);
        if (item == null) {
            throw new IllegalStateException(String.format("Item %s was not selected in the repository.", cliqIdentity));
        }
        return item;
    }
    default T nullSafeGet(String displayName) {
        T item = get(displayName);
        if (item == null) {
            throw new IllegalStateException(String.format("Item %s was not selected in the repository.", displayName));
        }
        return item;
    }

    List<T> list();
    Map<String, T> map();
    void refreshAll() throws GetCylindersException, GetKeysException;
    void refresh(int aaCode, String mksName, int gr, int uid);
    void update(T details);
    void refreshAllIfNeeded() throws GetCylindersException, GetKeysException;

    void clear();
}
