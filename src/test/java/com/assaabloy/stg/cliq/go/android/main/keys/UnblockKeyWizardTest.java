/*
 * Tests unblocking a key from its details screen. The first test expects a refusal because an
 * affected cylinder still has a task, and the key stays BLOCKED. The second test blocks a stock
 * key on the server, confirms the wizard's summary-only path, and expects the key to be IN_STOCK
 * afterwards. The shared openDetails helper goes from the dashboard tile to the key list and then
 * to the details. It presses the primary button and leaves the caller to check what happened.
 */
package com.assaabloy.stg.cliq.go.android.main.keys;

import com.assaabloy.stg.cliq.go.android.ActivationJobs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.assaabloy.stg.cliq.go.android.R;
import com.assaabloy.stg.cliq.go.android.domain.KeyDto;
import com.assaabloy.stg.cliq.go.android.main.cylinders.services.CylindersIntentService;
import com.assaabloy.stg.cliq.go.android.main.home.HomeActivity;
import com.assaabloy.stg.cliq.go.android.main.keys.details.KeyDetailsActivity;
import com.assaabloy.stg.cliq.go.android.main.keys.main.KeyListActivity;
import com.assaabloy.stg.cliq.go.android.main.keys.services.KeysIntentService;
import com.assaabloy.stg.cliq.go.android.main.keys.unblock.UnblockKeyActivity;
import com.assaabloy.stg.cliq.go.android.main.keys.unblock.services.UnblockIntentService;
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
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/**
 * The blocked key A-006, opened from the dashboard's key list, is unblocked with its details'
 * primary button through the unblock wizard; the server then holds the key in stock.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class UnblockKeyWizardTest {

    /**
     * A fresh folder for each test, holding the servers' state.
     */
    @Rule
    public final TemporaryFolder stateDir = new TemporaryFolder();

    private LoginJobs jobs;

    @Before
    public void activateAlice() throws Exception {
        // The servers start first, because activation talks to them.
        jobs = LoginJobs.start(stateDir.getRoot().toPath());
        jobs.activate(LoginJobs.ALICE, LoginJobs.PASSWORD);
    }

    @After
    public void stop() {
        // Screens are closed before the servers and session are torn down.
        KeyJobs.closeScreens();
        jobs.stop();
    }

    /** Opens the key's details from the dashboard's key list. */
    private static KeyDetailsActivity openDetails(HomeActivity home, String marking) {
        // The dashboard tile's text depends on the six keys in the server data. tapTile climbs
        // from the matching text to its RecyclerView row, taps it and follows the started list
        // screen.
        final KeyListActivity list = KeyWizardJobs.tapTile(home, "6 keys", KeyListActivity.class);
        // The helper declares no exceptions, so checked failures from running the list's
        // KeysIntentService are rethrown as AssertionError.
        try { LoginJobs.runStartedServices(KeysIntentService.class); } catch (Exception e) { throw new AssertionError(e); }
        // tapRow fails and lists every visible text if no row shows the marking.
        KeyWizardJobs.tapRow(list.getWindow().getDecorView(), marking);
        final KeyDetailsActivity details = KeyJobs.follow(list, KeyDetailsActivity.class);
        try { LoginJobs.runStartedServices(KeysIntentService.class); } catch (Exception e) { throw new AssertionError(e); }
        // The primary action reads "Unblock key" only after the details have loaded, which happens
        // in the previous step.
        assertTrue(ActivationJobs.texts(details.getWindow().getDecorView()).contains("Unblock key"));
        // The pause waits 300 ms of looper time and of real time so the primary button's
        // quick-succession guard accepts the tap.
        KeyWizardJobs.pause();
        details.findViewById(R.id.button_fragmentKeyDetailsHeader_primaryActionButton).performClick();
        ShadowLooper.idleMainLooper();
        return details;
    }

    @Test
    public void refusedWhileAnAffectedCylinderHasATask() throws Exception {
        // Front door still has the block task for the lost key A-006.
        final KeyDetailsActivity details = openDetails(KeyWizardJobs.dashboard(), "A-006");
        // The refusal arrives as a toast, with no wizard started and no change made on the server.
        assertEquals("Finish the tasks of the affected cylinders first.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(details).getNextStartedActivity());
        assertEquals("BLOCKED", KeyWizardJobs.serverKey(KeyWizardJobs.BLOCKED_KEY).getState());
    }

    @Test
    public void unblocksAKeyNoCylinderWaitsFor() throws Exception {
        // A-005 was blocked in stock by another administrator; no cylinder is affected.
        final HomeActivity home = LoginJobs.logInToDashboard(LoginJobs.PASSWORD).get();
        // The key is read and rewritten on worker threads, as another administrator's change.
        final KeyDto blocked = KeyWizardJobs.serverKey(KeyWizardJobs.SECOND_STOCK_KEY);
        blocked.setState("BLOCKED");
        KeyWizardJobs.serverUpdate(blocked);
        // The load services run after the server update, so the key list sees A-005 as blocked.
        LoginJobs.runStartedServices(CylindersIntentService.class, KeysIntentService.class);

        final KeyDetailsActivity details = openDetails(home, "A-005");
        final UnblockKeyActivity wizard = KeyJobs.follow(details, UnblockKeyActivity.class);
        final View root = wizard.getWindow().getDecorView();
        // Nothing to verify or assign: only the summary.
        assertTrue(ActivationJobs.texts(root).toString(),
                ActivationJobs.texts(root).containsAll(List.of("Summary", "A-005", "0 cylinders are affected", "Confirm")));
        KeyWizardJobs.next(wizard);
        // runServiceAndReadResult runs the UnblockIntentService for up to 60 s. It then runs up to
        // five main-looper tasks until the progress dialog shows a result, and returns that text,
        // or null if none appears.
        assertEquals("The key is unblocked.", KeyWizardJobs.runServiceAndReadResult(wizard,
                LoginJobs.nextStartedService(UnblockIntentService.class)));
        // Lets the progress dialog's closing work and the wizard's finish run.
        ShadowLooper.idleMainLooper();
        assertTrue("the wizard closes", wizard.isFinishing());
        // After unblocking, the server holds the key as IN_STOCK.
        assertEquals("IN_STOCK", KeyWizardJobs.serverKey(KeyWizardJobs.SECOND_STOCK_KEY).getState());
    }
}
