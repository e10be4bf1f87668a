/*
 * Runs the hand-in wizard from the dashboard tile through its three pages: key selection, hand-in
 * options and summary. Each page is checked by the texts under the wizard's root view before next
 * moves on. The last next only starts the hand-in service, which is taken from the queue and run
 * while its result text is read. After the wizard finishes, the key is fetched from the server to
 * check its state, its empty name and its cleared desired authorizations.
 */
package com.assaabloy.stg.cliq.go.android.main.keys;

import com.assaabloy.stg.cliq.go.android.ActivationJobs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.assaabloy.stg.cliq.go.android.R;
import com.assaabloy.stg.cliq.go.android.domain.KeyDto;
import com.assaabloy.stg.cliq.go.android.main.home.HomeActivity;
import com.assaabloy.stg.cliq.go.android.main.keys.handin.KeyHandInActivity;
import com.assaabloy.stg.cliq.go.android.main.keys.handin.services.HandinIntentService;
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
 * From the dashboard's "Hand in key" tile the wizard hands in Alice's key A-001 (select the
 * key, reset option, summary); the server then holds the key in stock without a name.
 */
@RunWith(RobolectricTestRunner.class)
public class KeyHandInWizardTest {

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
    public void handsInAHandedOutKey() throws Exception {
        final HomeActivity home = KeyWizardJobs.dashboard();
        final KeyHandInActivity wizard = KeyWizardJobs.tapTile(home, R.string.action_key_hand_in, KeyHandInActivity.class);
        final View root = wizard.getWindow().getDecorView();
        // Handed-out keys are offered; those in stock are not.
        assertTrue(ActivationJobs.texts(root).toString(), ActivationJobs.texts(root).containsAll(List.of("A-001", "A-002")));
        assertFalse(ActivationJobs.texts(root).contains("A-004"));
        // Only one key is ticked, so the summary and the server check refer to A-001 alone.
        KeyWizardJobs.tapRow(root, "A-001");
        KeyWizardJobs.next(wizard);
        assertTrue(ActivationJobs.texts(root).containsAll(List.of("Hand-in options", "Keep settings", "Reset settings")));
        // The last assert, an empty list of desired authorizations, depends on choosing Reset
        // settings here.
        KeyWizardJobs.tapRow(root, "Reset settings");
        KeyWizardJobs.next(wizard);
        assertTrue(ActivationJobs.texts(root).toString(),
                ActivationJobs.texts(root).containsAll(List.of("Summary", "Alice", "A-001", "Reset settings")));
        KeyWizardJobs.next(wizard);

        // The queued service must be the hand-in one; running it yields the wizard's result text,
        // "Saved." on success.
        assertEquals("Saved.", KeyWizardJobs.runServiceAndReadResult(wizard,
                LoginJobs.nextStartedService(HandinIntentService.class)));
        ShadowLooper.idleMainLooper();
        // isFinishing only needs finish to have been called once the looper ran the result; the
        // activity need not be destroyed yet.
        assertTrue("the wizard closes", wizard.isFinishing());
        final KeyDto key = KeyWizardJobs.serverKey(KeyWizardJobs.ALICE_KEY);
        assertEquals("IN_STOCK", key.getState());
        assertEquals("", key.getName());
        // Desired authorizations are checked, not current ones, since the reset is recorded for
        // the key without the key itself being written.
        assertTrue("access reset", key.getDesiredAuthorizations().isEmpty());
    }
}
