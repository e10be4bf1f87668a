package app.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import org.robolectric.RuntimeEnvironment;
import app.storage.KeyTrackingStorage;
import app.storage.PreferencesStorage;
import java.util.Collections;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The cache keeps its values in shared preferences: a new storage stack over the same file reads them back. */
@RunWith(RobolectricTestRunner.class)
public class CliqCacheTest {

    @Test
    public void valuesPersistInPreferencesAndCanBeRemoved() {
        Context context = RuntimeEnvironment.getApplication();
        CliqCache cache = CliqCache.getInstance();
        cache.initialize(new PreferencesStorage(context, "cliq_cache_test"));

        cache.putValue("url:1", "https://localhost/a");
        cache.putValue("other", "x");
        assertEquals("https://localhost/a", cache.getValue("url:1"));

        KeyTrackingStorage reread = new KeyTrackingStorage(new PreferencesStorage(context, "cliq_cache_test"));
        assertEquals("https://localhost/a", reread.getString("url:1"));

        cache.removeIf(key -> key.startsWith("url:"));
        assertNull(cache.getValue("url:1"));
        assertEquals(Collections.singleton("other"), cache.getKeys());
    }
}
