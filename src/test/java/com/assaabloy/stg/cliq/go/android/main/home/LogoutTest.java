package com.assaabloy.stg.cliq.go.android.main.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.assaabloy.stg.cliq.go.android.CliqGoApplication;
import com.assaabloy.stg.cliq.go.android.R;
import com.assaabloy.stg.cliq.go.android.keyupdater.CliqDeviceService;
import com.assaabloy.stg.cliq.go.android.main.cylinders.services.CylindersIntentService;
import com.assaabloy.stg.cliq.go.android.main.keys.services.KeysIntentService;
import com.assaabloy.stg.cliq.go.android.main.login.LoginActivity;
import com.assaabloy.stg.cliq.go.android.main.login.LoginJobs;
import com.assaabloy.stg.cliq.go.android.main.login.services.LoginService;
import com.assaabloy.stg.cliq.go.android.session.SessionInformationSingleton;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * "Log out" in the dashboard's menu and Back on the dashboard log out on the server and return
 * to the login screen. A server that has ended the session (401) restarts the app at the login
 * screen with the session-expired dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class LogoutTest {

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
        jobs.stop();
    }

    @Test
    public void menuLogOutAndBackReturnToLogin() throws Exception {
        HomeActivity home = LoginJobs.logInToDashboard(LoginJobs.PASSWORD).get();
        assertTrue(shadowOf(home).clickMenuItem(R.id.action_log_out));
        ShadowLooper.idleMainLooper();
        logoutReturnsToLogin(home);

        home = LoginJobs.logInToDashboard(LoginJobs.PASSWORD).get();
        home.onBackPressed();
        ShadowLooper.idleMainLooper();
        logoutReturnsToLogin(home);
    }

    @Test
    public void sessionEndedByTheServerRestartsAtLoginWithTheExpiredDialog() throws Exception {
        final ActivityController<HomeActivity> home = LoginJobs.logInToDashboard(LoginJobs.PASSWORD);
        LoginJobs.runStartedServices(CylindersIntentService.class, KeysIntentService.class);

        jobs.standIn.expireSessions();
        // The next resume of the dashboard refreshes keys and cylinders: the server answers 401.
        home.pause().resume();
        ShadowLooper.idleMainLooper();
        LoginJobs.runStartedServices(CylindersIntentService.class, KeysIntentService.class);

        final LoginActivity login = followToLogin();
        assertEquals(login.getString(R.string.login_session_expired), LoginJobs.progressDialogText(login));
    }

    /** The logout request from the dashboard runs; the dashboard closes and the login screen shows the account. */
    private static void logoutReturnsToLogin(HomeActivity home) throws Exception {
        final Intent logout = LoginJobs.nextStartedService(LoginService.class);
        assertEquals(LoginService.ACTION_LOGOUT, logout.getAction());
        LoginJobs.runIntentService(logout);
        assertTrue(home.isFinishing());
        // The device service (and so its notification) ends with the session.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections()
                .contains(CliqGoApplication.CLIQ_DEVICE_SERVICE));
        assertEquals(CliqDeviceService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
        assertFalse(SessionInformationSingleton.getInstance().isInitialized());

        final LoginActivity login = followToLogin();
        final TextView account = login.findViewById(R.id.editText_loginFragment_loginAccount);
        assertEquals("42:STANDINA", account.getText().toString());
        assertEquals(login.getString(R.string.generic_login),
                ((TextView) login.findViewById(R.id.button_loginFragment_primary)).getText().toString());
    }

    /** Follows the app's restart at the login screen (a new task) and shows it. */
    private static LoginActivity followToLogin() {
        final Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("nothing started", intent);
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        return LoginJobs.launchLogin(intent);
    }
}
