/*
 * Checks the key list's rows under each toolbar filter and under a name search. Titles are read
 * through KeyJobs.keyTitles, which idles the main looper and lays the list out at a fixed size
 * before reading the rows. The filter spinner is driven by position, and each setSelection is read
 * straight back, because keyTitles idles the looper first. The search is opened from the toolbar
 * icon and given time to settle before the titles are read.
 */
package com.assaabloy.stg.cliq.go.android.main.keys;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import com.assaabloy.stg.cliq.go.android.R;
import com.assaabloy.stg.cliq.go.android.main.keys.main.KeyListActivity;
import com.assaabloy.stg.cliq.go.android.main.login.LoginJobs;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The dashboard's keys tile opens the key list with the six keys of system STANDINA; the
 * toolbar filter narrows it to handed-out, in-stock or blocked keys, and the search to the keys
 * whose name matches.
 */
@RunWith(RobolectricTestRunner.class)
public class KeyListTest {

    @Rule
    public final TemporaryFolder stateDir = new TemporaryFolder();

    private LoginJobs jobs;

    @Before
    public void activateAlice() throws Exception {
        jobs = LoginJobs.start(stateDir.getRoot().toPath());
        jobs.activate(LoginJobs.ALICE, LoginJobs.PASSWORD);
    }

    @After
    public void stop() {
        KeyJobs.closeScreens();
        jobs.stop();
    }

    @Test
    public void listsKeysByFilterAndSearch() throws Exception {
        final KeyListActivity activity = KeyJobs.openKeyList();
        final RecyclerView list = activity.findViewById(R.id.recyclerView_fragmentKeyList);
        final String inStock = activity.getString(R.string.generic_in_stock);

        final List<String> all = KeyJobs.keyTitles(list);
        // Six rows, one per key of the system.
        assertEquals(all.toString(), 6, all.size());

        final Spinner filter = activity.findViewById(R.id.spinner_toolbarActivityBase);
        filter.setSelection(1);
        // Both sides are sorted, so this check does not depend on the list's order.
        assertEquals(List.of("Alice", "Carl", "Dana").stream().sorted().toList(),
                KeyJobs.keyTitles(list).stream().sorted().toList());
        filter.setSelection(2);
        // In-stock keys have no name, so both rows show the in-stock label as their title.
        assertEquals(List.of(inStock, inStock), KeyJobs.keyTitles(list));
        filter.setSelection(3);
        assertEquals(1, KeyJobs.keyTitles(list).size());
        // The blocked key's title only contains this text, so a substring match is used.
        assertEquals(true, KeyJobs.keyTitles(list).get(0).contains("Lost key"));

        // The filter goes back to all keys first, so the search result is not narrowed by it.
        filter.setSelection(0);
        activity.findViewById(R.id.imageView_toolbarActivityBase_search).performClick();
        ShadowLooper.idleMainLooper();
        ((EditText) activity.findViewById(R.id.editText_expandableSearchView)).setText("Carl");
        // Idling 300 ms of main-looper time runs posts delayed up to that long before the titles
        // are read.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertEquals(List.of("Carl"), KeyJobs.keyTitles(list));
    }
}
