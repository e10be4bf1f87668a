/*
 * Covers the two ways a key gets a name from its details screen. For an in-stock key the primary
 * button opens the name dialog, and for a handed-out key a tap on the name container opens the
 * same dialog. typeNameAndSave finds the dialog by tag, types the name, confirms and runs the
 * started keys service, so the save is done when it returns. Each path then waits for the header
 * name, checks that the progress dialog reported one success and reads the key back through a
 * fresh server connection.
 */
package com.assaabloy.stg.cliq.go.android.main.keys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.EditText;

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
 * The primary button of an in-stock key hands it out under the name typed in the name dialog;
 * a tap on a handed-out key's name renames it. The key with no cylinder access says so. Both are saved to the server and shown.
 */
@RunWith(RobolectricTestRunner.class)
public class KeyNameTest {

    /**
     * Server ids used to read the keys back after saving.
     */
    private static final String IN_STOCK_A004 = "a1000000-0000-4000-8000-000000000004";
    private static final String ALICE_A001 = "a1000000-0000-4000-8000-000000000001";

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
    public void handsOutAnInStockKeyAndRenamesAHandedOutOne() throws Exception {
        final KeyListActivity list = KeyJobs.openKeyList();

        final KeyDetailsActivity inStock = KeyJobs.openDetails(list, "A-004");
        // The in-stock key has no cylinder access, so the empty view shows the no-access text;
        // waitForText also waits for the worker load.
        assertEquals(inStock.getString(R.string.key_access_no_access),
                KeyJobs.waitForText(inStock, R.id.textView_fragmentKeyDetails_empty));
        // Registered before the button tap, because results are caught only as the progress
        // dialog's view is destroyed.
        final List<String> inStockResults = KeyJobs.watchProgressResults(inStock);
        inStock.findViewById(R.id.button_fragmentKeyDetailsHeader_primaryActionButton).performClick();
        typeNameAndSave(inStock, "Erik");
        assertEquals("Erik", KeyJobs.waitForText(inStock, R.id.textView_fragmentKeyDetailsHeader_name));
        assertEquals(List.of(inStock.getString(R.string.generic_saving_succeeded)), inStockResults);
        // Once handed out, the key no longer shows the primary button.
        assertFalse(inStock.findViewById(R.id.button_fragmentKeyDetailsHeader_primaryActionButton).isShown());
        final KeyDto handedOut = CwmConnectionFactory.create().getKey(IN_STOCK_A004);
        assertTrue(handedOut.isHandedOut());
        assertEquals("Erik", handedOut.getName());

        // The same list opens the second key, so its rows are still there after the first details
        // screen.
        final KeyDetailsActivity alice = KeyJobs.openDetails(list, "Alice");
        final List<String> aliceResults = KeyJobs.watchProgressResults(alice);
        // The name container, not the name text view, takes the tap that opens the rename dialog.
        alice.findViewById(R.id.constraintLayout_fragmentKeyDetailsHeader_nameContainer).performClick();
        typeNameAndSave(alice, "Alicia");
        assertEquals("Alicia", KeyJobs.waitForText(alice, R.id.textView_fragmentKeyDetailsHeader_name));
        // Exactly one saving-succeeded entry means the rename was reported once, with no error.
        assertEquals(List.of(alice.getString(R.string.generic_saving_succeeded)), aliceResults);
        assertEquals("Alicia", CwmConnectionFactory.create().getKey(ALICE_A001).getName());
    }

    /** Types the name into the shown name dialog, taps Save and runs the request it starts. */
    static void typeNameAndSave(KeyDetailsActivity activity, String name) throws Exception {
        // Idling first lets the tap's dialog fragment be committed before it is looked up by tag.
        ShadowLooper.idleMainLooper();
        final DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(KeyDetailsFragment.KEY_EDIT_NAME_DIALOG_FRAGMENT_TAG);
        assertNotNull("no name dialog", fragment);
        final Dialog dialog = fragment.requireDialog();
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.editText_dialogKeyEditName)).setText(name);
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Save only starts the keys service. Running it here lets the save finish before the
        // caller checks the header and the server.
        LoginJobs.runStartedServices(KeysIntentService.class);
    }
}
