package app.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import java.util.Collections;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The storage stack the SDK cache is built on (key tracking over memory caching over shared preferences):
 * values and the key list survive into a new stack over the same preferences file.
 */
@RunWith(RobolectricTestRunner.class)
public class PreferencesStorageTest {

    @Test
    public void valuesAndKeysPersistInPreferencesAndCanBeRemoved() {
        Context context = RuntimeEnvironment.getApplication();
        KeyTrackingStorage storage = new KeyTrackingStorage(
                new MemoryCachingStorage(new PreferencesStorage(context, "storage_test")));
        storage.putString("url:1", "https://localhost/a");
        storage.putString("other", "x");

        KeyTrackingStorage reread = new KeyTrackingStorage(new PreferencesStorage(context, "storage_test"));
        assertEquals("https://localhost/a", reread.getString("url:1"));
        assertEquals(2, reread.getKeys().size());

        storage.remove("url:1");
        KeyTrackingStorage afterRemove = new KeyTrackingStorage(new PreferencesStorage(context, "storage_test"));
        assertNull(afterRemove.getString("url:1"));
        assertEquals(Collections.singleton("other"), afterRemove.getKeys());
    }
}
