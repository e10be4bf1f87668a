/*
 * Tests the validity screen opened from a key's details, both the Cancel path and the Save path.
 * Before each test, LoginJobs starts the servers on a temporary folder and activates the ALICE
 * account. After each test, KeyJobs screens are closed before the servers stop. On save, the
 * started KeysIntentService is run by hand. The key is then read from the server through the app's
 * administration connection, and the details screen is expected to show the pending validity.
 */
package com.assaabloy.stg.cliq.go.android.main.keys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;

import com.assaabloy.stg.cliq.go.android.R;
import com.assaabloy.stg.cliq.go.android.backend.administration.CwmConnectionFactory;
import com.assaabloy.stg.cliq.go.android.domain.KeyDto;
import com.assaabloy.stg.cliq.go.android.main.keys.details.KeyDetailsActivity;
import com.assaabloy.stg.cliq.go.android.main.keys.main.KeyListActivity;
import com.assaabloy.stg.cliq.go.android.main.keys.services.KeysIntentService;
import com.assaabloy.stg.cliq.go.android.main.keys.validity.KeyValidityActivity;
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
 * A tap on the validity section of Alice's always-valid key opens the validity screen; the
 * user picks "active between" (the offered dates) and saves: the new validity is stored on the
 * server, the screen closes with RESULT_OK and the details show it as the new validity.
 * Cancel with nothing changed closes the screen at once.
 */
@RunWith(RobolectricTestRunner.class)
public class KeyValidityTest {

    /**
     * Uuid of the key checked on the server after saving.
     */
    private static final String ALICE_A001 = "a1000000-0000-4000-8000-000000000001";

    @Rule
    public final TemporaryFolder stateDir = new TemporaryFolder();

    private LoginJobs jobs;

    @Before
    public void activateAlice() throws Exception {
        jobs = LoginJobs.start(stateDir.getRoot().toPath());
        // activate runs the four ActivationIntentService steps in order and asserts that exactly
        // one certificate ends up stored, so each test begins logged-in capable.
        jobs.activate(LoginJobs.ALICE, LoginJobs.PASSWORD);
    }

    @After
    public void stop() {
        // Screens opened through KeyJobs are closed before LoginJobs.stop shuts down the servers
        // and resets session state.
        KeyJobs.closeScreens();
        jobs.stop();
    }

    @Test
    public void cancelWithNothingChangedClosesTheScreen() throws Exception {
        final KeyDetailsActivity details = KeyJobs.openDetails(KeyJobs.openKeyList(), "Alice");
        details.findViewById(R.id.constraintLayout_fragmentKeyDetailsHeader_validityContainerDetailsWrapper).performClick();
        final KeyValidityActivity validity = KeyJobs.follow(details, KeyValidityActivity.class);
        validity.findViewById(R.id.button_fragmentOptionsSelection_cancel).performClick();
        ShadowLooper.idleMainLooper();
        // With nothing changed, Cancel finishes the screen right away with RESULT_CANCELED and
        // shows no confirmation.
        assertTrue(validity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(validity).getResultCode());
    }

    @Test
    public void savesANewValidityPeriod() throws Exception {
        final KeyListActivity list = KeyJobs.openKeyList();
        final KeyDetailsActivity details = KeyJobs.openDetails(list, "Alice");
        // There is no pending-validity line before the save, so the one checked at the end must
        // come from this save.
        assertFalse(details.findViewById(R.id.textView_fragmentKeyDetailsHeader_validityPending).isShown());

        details.findViewById(R.id.constraintLayout_fragmentKeyDetailsHeader_validityContainerDetailsWrapper).performClick();
        final KeyValidityActivity validity = KeyJobs.follow(details, KeyValidityActivity.class);
        final View save = validity.findViewById(R.id.button_fragmentOptionsSelection_save);
        assertFalse("nothing changed yet", save.isEnabled());
        // Picking "active between" with the offered dates counts as a change, which enables Save.
        validity.findViewById(R.id.radioButton_fragmentKeyValidity_activeBetween).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(save.isEnabled());

        // The watcher is attached before the click so the result message posted by the service is
        // captured.
        final List<String> results = KeyJobs.watchProgressResults(validity);
        save.performClick();
        ShadowLooper.idleMainLooper();
        // runStartedServices runs, in start order, every KeysIntentService started since the last
        // look, each on its own worker thread.
        LoginJobs.runStartedServices(KeysIntentService.class);

        // Exactly one result is expected, and it must be the success message; a failure message or
        // a second result breaks the equality.
        assertEquals(List.of(validity.getString(R.string.generic_saving_succeeded)), results);
        assertTrue(validity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(validity).getResultCode());
        final KeyDto stored = CwmConnectionFactory.create().getKey(ALICE_A001);
        // The server keeps the current validity with a pending job and records the new one as the
        // desired validity, which must be a range.
        assertTrue(stored.getValidity().hasPendingJob());
        assertTrue(stored.getValidityDesired().isRange());
        // waitForText is used because the details screen refreshes after the save rather than at
        // once.
        assertTrue(KeyJobs.waitForText(details, R.id.textView_fragmentKeyDetailsHeader_validityPending)
                .startsWith(details.getString(R.string.key_validity_new_validity)));
    }
}
