/*
 * Hands in two keys from their details menus, one for each choice of the hand-in dialog, and reads
 * each saved key back through a fresh server connection. The handIn helper registers a progress
 * watcher before the menu click, picks the radio button, confirms and runs the started keys
 * service. It then checks that the dialog reported exactly one success and that the header
 * switched to the in-stock layout with a hand-out button. Both details screens are opened from the
 * same key list, and the screens KeyJobs opened are closed after the test.
 */
package com.assaabloy.stg.cliq.go.android.main.keys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.assaabloy.stg.cliq.go.android.R;
import com.assaabloy.stg.cliq.go.android.backend.administration.CwmConnectionFactory;
import com.assaabloy.stg.cliq.go.android.domain.KeyDto;
import com.assaabloy.stg.cliq.go.android.main.keys.details.KeyDetailsActivity;
import com.assaabloy.stg.cliq.go.android.main.keys.details.KeyDetailsFragment;
import com.assaabloy.stg.cliq.go.android.main.keys.main.KeyListActivity;
import com.assaabloy.stg.cliq.go.android.main.keys.services.KeysIntentService;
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

/**
 * "Hand in" in the key-details menu asks whether to reset the key's settings. Carl's key is
 * handed in keeping them (his pending working-days schedule stays desired); Alice's is reset
 * (never valid, no cylinders). Both are saved to the server as in-stock keys without name
 * and the details then offer to hand the key out.
 */
@RunWith(RobolectricTestRunner.class)
public class KeyHandInTest {

    /**
     * Server ids of the two keys, used to read them back after each hand-in.
     */
    private static final String ALICE_A001 = "a1000000-0000-4000-8000-000000000001";
    private static final String CARL_A002 = "a1000000-0000-4000-8000-000000000002";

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
    public void handsInKeepingOrResettingTheSettings() throws Exception {
        final KeyListActivity list = KeyJobs.openKeyList();

        final KeyDetailsActivity carl = KeyJobs.openDetails(list, "Carl");
        // Keeping the settings: the key goes to stock but keeps its five desired schedule
        // intervals and a ranged desired validity.
        handIn(carl, R.id.radioButton_dialogKeyHandin_notReset);
        final KeyDto kept = CwmConnectionFactory.create().getKey(CARL_A002);
        assertTrue(kept.isInStock());
        assertEquals("", kept.getName());
        assertEquals(5, kept.getSchedule().getDesiredIntervals().size());
        assertTrue(kept.getValidityDesired().isRange());

        final KeyDetailsActivity alice = KeyJobs.openDetails(list, "Alice");
        // Resetting: validity becomes never-valid and the schedule a single always-on interval.
        // Any authorization left must be in state REMOVED; an empty list also passes allMatch.
        handIn(alice, R.id.radioButton_dialogKeyHandin_reset);
        final KeyDto reset = CwmConnectionFactory.create().getKey(ALICE_A001);
        assertTrue(reset.isInStock());
        assertEquals("", reset.getName());
        assertTrue(reset.getValidityDesired().isNeverValid());
        assertEquals(List.of("R/-W--T00:00/T24:00"), reset.getSchedule().getDesiredIntervals());
        assertTrue(reset.getAuthorizations().stream().allMatch(a -> "REMOVED".equals(a.getState())));
    }

    /** Hand in from the menu with the dialog's choice; the details then show the in-stock key. */
    private static void handIn(KeyDetailsActivity details, int choice) throws Exception {
        // The watcher must be registered before the dialog opens, because a result is captured
        // only when the progress dialog's view is destroyed.
        final List<String> results = KeyJobs.watchProgressResults(details);
        assertTrue(shadowOf(details).clickMenuItem(R.id.action_handin));
        ShadowLooper.idleMainLooper();
        // The dialog is found by the tag the details fragment uses. Idling first lets the menu
        // click commit the fragment.
        final DialogFragment fragment = (DialogFragment) details.getSupportFragmentManager()
                .findFragmentByTag(KeyDetailsFragment.KEY_HAND_IN_DIALOG_FRAGMENT_TAG);
        assertNotNull("no hand-in dialog", fragment);
        final Dialog dialog = fragment.requireDialog();
        assertTrue(dialog.isShowing());
        // The reset note is hidden until a choice is made, so it is checked before the radio
        // button is clicked.
        assertTrue("no reset note before the choice", !dialog.findViewById(R.id.textView_dialogKeyHandin_resetInformation).isShown());
        dialog.findViewById(choice).performClick();
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The positive button only starts the keys service. Running it here performs the save and
        // lets the progress dialog show and drop its result.
        LoginJobs.runStartedServices(KeysIntentService.class);

        // A single saving-succeeded entry means the dialog reported success once and no error.
        assertEquals(List.of(details.getString(R.string.generic_saving_succeeded)), results);
        // A handed-in key has no name, so the header shows the in-stock label. waitForText polls
        // because the details reload on a worker.
        assertEquals(details.getString(R.string.generic_in_stock),
                KeyJobs.waitForText(details, R.id.textView_fragmentKeyDetailsHeader_name));
        final Button primary = details.findViewById(R.id.button_fragmentKeyDetailsHeader_primaryActionButton);
        assertTrue(primary.isShown());
        assertEquals(details.getString(R.string.action_key_hand_out), primary.getText().toString());
    }
}
