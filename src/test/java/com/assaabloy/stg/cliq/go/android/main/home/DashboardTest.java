/*
 * Checks what the dashboard shows right after login, driven through LoginJobs on a fresh state
 * folder with Alice activated before each test. The first test sees the progress bar, runs the two
 * refresh services itself, then reads the navigation tile texts. The second shortens the stored
 * certificate's validity before logging in through the real login screen. It then finds the expiry
 * dialog fragment by its tag and checks that the dialog's positive button starts the logout
 * service.
 */
package com.assaabloy.stg.cliq.go.android.main.home;

import static com.assaabloy.stg.cliq.go.android.ActivationJobs.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.assaabloy.stg.cliq.go.android.R;
import com.assaabloy.stg.cliq.go.android.main.certificates.CertificateHandler;
import com.assaabloy.stg.cliq.go.android.main.cylinders.services.CylindersIntentService;
import com.assaabloy.stg.cliq.go.android.main.keys.services.KeysIntentService;
import com.assaabloy.stg.cliq.go.android.main.login.LoginActivity;
import com.assaabloy.stg.cliq.go.android.main.login.LoginJobs;
import com.assaabloy.stg.cliq.go.android.main.login.services.LoginService;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/**
 * After login the dashboard refreshes keys and cylinders from the server (KeysIntentService,
 * CylindersIntentService) and shows their counts and how many need updating (seed data of system
 * STANDINA: 6 keys, Carl's and Dana's pending; 3 cylinders, Front door's unauthorized key and Server
 * room's audit-trail request pending). A certificate ending within 30 days brings the expiry warning,
 * whose button logs out; a year-long one does not.
 */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    /**
     * A per-test folder for app and server state, so the certificate reissued in one test never
     * carries into the other.
     */
    @Rule
    public final TemporaryFolder stateDir = new TemporaryFolder();

    private LoginJobs jobs;

    @Before
    public void activateAlice() throws Exception {
        jobs = LoginJobs.start(stateDir.getRoot().toPath());
        // Only activation is shared; each test logs in its own way.
        jobs.activate(LoginJobs.ALICE, LoginJobs.PASSWORD);
    }

    @After
    public void stop() {
        jobs.stop();
    }

    @Test
    public void showsKeyAndCylinderCountsFromTheServer() throws Exception {
        final HomeActivity home = LoginJobs.logInToDashboard(LoginJobs.PASSWORD).get();
        // Checked before the services run, since the bar stays up until both results have arrived.
        assertTrue(home.findViewById(R.id.progressBar_fragmentHome).isShown());

        LoginJobs.runStartedServices(CylindersIntentService.class, KeysIntentService.class);

        assertFalse(home.findViewById(R.id.progressBar_fragmentHome).isShown());
        final List<String> texts = texts(home.findViewById(R.id.recyclerView_fragmentHome_navigation));
        // Both tiles show the same pending text, which containsAll cannot tell apart, so the next
        // line requires it exactly twice.
        assertTrue(texts.toString(), texts.containsAll(List.of(
                "6 keys", "2 need updating", "3 cylinders", "2 need updating")));
        assertEquals(texts.toString(), 2, texts.stream().filter("2 need updating"::equals).count());
        // With a year-long certificate, no fragment with the warning's tag is added.
        assertNull("no expiry warning for a year-long certificate", home.getSupportFragmentManager()
                .findFragmentByTag(expiryWarningTag()));
    }

    @Test
    public void certificateEndingWithin30DaysBringsTheWarningWhoseButtonLogsOut() throws Exception {
        // The first stored alias is reissued to end in 10 days, the number the warning text must
        // later quote.
        final String alias = CertificateHandler.INSTANCE.getAllCertificates().keySet().iterator().next();
        LoginJobs.reissueEndingInDays(alias, 10);

        // The login screen already offers reactivation beside the login.
        final LoginActivity login = LoginJobs.launchLogin();
        final TextView reactivate = login.findViewById(R.id.button_loginFragment_secondary);
        assertTrue(reactivate.isShown());
        assertEquals(login.getString(R.string.action_reactivate), reactivate.getText().toString());
        LoginJobs.typePasswordAndTapLogin(login, LoginJobs.PASSWORD);
        // Logging in starts LoginService, which must be run by hand before the dashboard can be
        // followed.
        LoginJobs.runIntentService(LoginJobs.nextStartedService(LoginService.class));
        final HomeActivity home = LoginJobs.followToDashboard(login).get();

        // The warning is looked up by tag in the dashboard's fragment manager, and its dialog must
        // already be showing.
        final DialogFragment warning = (DialogFragment) home.getSupportFragmentManager()
                .findFragmentByTag(expiryWarningTag());
        assertNotNull("no expiry warning", warning);
        final Dialog dialog = warning.getDialog();
        assertTrue(dialog.isShowing());
        final List<String> texts = texts(dialog.getWindow().getDecorView());
        // The 10 in the message comes from the reissued end date above.
        assertTrue(texts.toString(), texts.contains("The activation expires in 10 days."));
        assertTrue(texts.toString(), texts.contains(home.getString(R.string.certificate_expiration_logout)));

        dialog.findViewById(R.id.button_fragmentCertificateExpirationSuggestLogout_positiveButton).performClick();
        // Idling lets the click take effect; the next started LoginService must then carry
        // ACTION_LOGOUT.
        ShadowLooper.idleMainLooper();
        assertEquals(LoginService.ACTION_LOGOUT, LoginJobs.nextStartedService(LoginService.class).getAction());
    }

    /**
     * The tag is read from the dialog fragment's own constant, so the lookups match whatever tag
     * it registers under.
     */
    private static String expiryWarningTag() {
        return com.assaabloy.stg.cliq.go.android.main.CertificateExpirationDialogFragment.TAG;
    }



}
