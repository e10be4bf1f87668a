/*
 * Opens one key's details by the shared KeyJobs route (log in, keys tile, row) and checks the
 * header texts and the options menu. Each header text goes through a helper that first asserts the
 * view is visible, so a hidden but filled view fails with its resource name. The pending validity
 * and schedule are matched by prefix only, because the rest of each text comes from the key's
 * data.
 */
package com.assaabloy.stg.cliq.go.android.main.keys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import com.assaabloy.stg.cliq.go.android.R;
import com.assaabloy.stg.cliq.go.android.main.keys.details.KeyDetailsActivity;
import com.assaabloy.stg.cliq.go.android.main.keys.main.KeyListActivity;
import com.assaabloy.stg.cliq.go.android.main.login.LoginJobs;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * A row of the key list opens the key's details: Carl's handed-out key with a new validity
 * and a new schedule waiting to be written to the key; the in-stock key offers to be handed out.
 */
@RunWith(RobolectricTestRunner.class)
public class KeyDetailsTest {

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
    public void showsAKeysDetailsFromItsRow() throws Exception {
        final KeyListActivity list = KeyJobs.openKeyList();
        // openDetails returns only after the header name has text, so the asserts below read a
        // loaded screen.
        final KeyDetailsActivity details = KeyJobs.openDetails(list, "Carl");

        assertEquals("Carl", text(details, R.id.textView_fragmentKeyDetailsHeader_name));
        assertEquals("A-002", text(details, R.id.textView_fragmentKeyDetailsHeader_marking));
        assertEquals(details.getString(R.string.key_details_info_needs_update),
                text(details, R.id.textView_fragmentKeyDetailsHeader));
        // Only the leading label is compared; the dates that follow it are left out of the check.
        assertTrue(text(details, R.id.textView_fragmentKeyDetailsHeader_validityPending)
                .startsWith(details.getString(R.string.key_validity_new_validity)));
        assertTrue(text(details, R.id.textView_fragmentKeyDetailsHeader_schedulePending)
                .startsWith(details.getString(R.string.key_schedule_new_schedule)));
        // A handed-out key shows no primary button; hand-in is reached from the menu instead.
        assertFalse(details.findViewById(R.id.button_fragmentKeyDetailsHeader_primaryActionButton).isShown());
        assertTrue(shadowOf(details).getOptionsMenu().findItem(R.id.action_handin).isVisible());
    }

    /**
     * Asserts VISIBLE first, with the view's resource entry name as the message, then returns the
     * text.
     */
    private static String text(KeyDetailsActivity activity, int id) {
        final TextView view = activity.findViewById(id);
        assertEquals(activity.getResources().getResourceEntryName(id), View.VISIBLE, view.getVisibility());
        return view.getText().toString();
    }
}
