/*
 * Drives the key-copy wizard end to end on a Robolectric activity stack. Each screen is reached by
 * taking the activity the previous one started, and the keys service that a screen starts is run
 * by hand before the next tap, so the screen has its data. The wizard's pages are walked with
 * next. The started copy intent is then captured, checked and run, and the test checks the result
 * text, the wizard finishing and the server's stored validity in that order.
 */
package com.assaabloy.stg.cliq.go.android.main.keys;

import com.assaabloy.stg.cliq.go.android.ActivationJobs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.assaabloy.stg.cliq.go.android.R;
import com.assaabloy.stg.cliq.go.android.main.home.HomeActivity;
import com.assaabloy.stg.cliq.go.android.main.keys.copy.KeyCopyActivity;
import com.assaabloy.stg.cliq.go.android.main.keys.details.KeyDetailsActivity;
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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

/**
 * Carl's key A-002, opened from the dashboard's key list, has its settings copied to Dana's
 * key A-003 with the details menu's "Copy key" wizard (options, target keys, confirm); the server
 * then holds Carl's desired validity on Dana's key.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class KeyCopyWizardTest {

    @Rule
    public final TemporaryFolder stateDir = new TemporaryFolder();

    private LoginJobs jobs;

    @Before
    public void activateAlice() throws Exception {
        // The rule creates the state folder before this hook and removes it after the test, so
        // each run starts from its own empty state.
        jobs = LoginJobs.start(stateDir.getRoot().toPath());
        jobs.activate(LoginJobs.ALICE, LoginJobs.PASSWORD);
    }

    @After
    public void stop() {
        // Closing the screens first takes their listeners off the event bus before the jobs stop.
        KeyJobs.closeScreens();
        jobs.stop();
    }

    @Test
    public void copiesSettingsToAnotherKey() throws Exception {
        final HomeActivity home = KeyWizardJobs.dashboard();
        final KeyListActivity list = KeyWizardJobs.tapTile(home, "6 keys", KeyListActivity.class);
        // The key list's request is only started when the screen opens; running the started
        // KeysIntentService jobs here fills the rows before A-002 is looked for.
        LoginJobs.runStartedServices(KeysIntentService.class);
        KeyWizardJobs.tapRow(list.getWindow().getDecorView(), "A-002");
        final KeyDetailsActivity details = KeyJobs.follow(list, KeyDetailsActivity.class);
        LoginJobs.runStartedServices(KeysIntentService.class);
        // The copy action sits in the details' options menu. Idling the main looper lets the
        // click's activity start be recorded before follow reads it.
        shadowOf(details).clickMenuItem(R.id.action_copy_key);
        ShadowLooper.idleMainLooper();
        final KeyCopyActivity wizard = KeyJobs.follow(details, KeyCopyActivity.class);
        final View root = wizard.getWindow().getDecorView();
        // All three settings are offered, for Carl's key.
        assertTrue(ActivationJobs.texts(root).toString(), ActivationJobs.texts(root).containsAll(List.of("Copy key", "A-002", "Access", "Schedule", "Validity")));
        // The first next keeps all three offered settings. The page after it lists the target
        // keys, where A-003 is ticked.
        KeyWizardJobs.next(wizard);
        KeyWizardJobs.tapRow(root, "A-003");
        KeyWizardJobs.next(wizard);
        // The summary echoes what A-002 will pass on: one cylinder, five time periods and its
        // validity in short date form.
        assertTrue(ActivationJobs.texts(root).toString(), ActivationJobs.texts(root).containsAll(List.of(
                "Summary", "Access: 1 cylinder", "Schedule: 5 time periods", "Validity: 1/1/26 - 6/30/27")));
        KeyWizardJobs.next(wizard);

        // The last next only starts the copy request, so it is taken from the queue and checked to
        // be the copy action before it is run.
        final Intent copy = LoginJobs.nextStartedService(KeysIntentService.class);
        assertEquals(KeysIntentService.ACTION_KEY_COPY, copy.getAction());
        assertEquals("Saved.", KeyWizardJobs.runServiceAndReadResult(wizard, copy));
        ShadowLooper.idleMainLooper();
        assertTrue("the wizard closes", wizard.isFinishing());
        // The target key's desired validity, printed as a closed date range, must be the range the
        // summary showed.
        assertEquals("[2026-01-01,2027-06-30]",
                String.valueOf(KeyWizardJobs.serverKey("a1000000-0000-4000-8000-000000000003").getValidityDesired()));
    }
}
