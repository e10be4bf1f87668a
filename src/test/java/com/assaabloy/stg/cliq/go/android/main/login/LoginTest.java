/*
 * Drives a password login from the login screen through the login service and the system picker to
 * the dashboard. Services do not start by themselves under Robolectric, so after each tap the test
 * takes the next started LoginService intent and runs it. The first run fetches the systems and
 * shows the picker; the second, after a pick, performs the login. A wrong password is tried first,
 * then its error is dismissed, then the right password is used on the same activity.
 */
package com.assaabloy.stg.cliq.go.android.main.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import com.assaabloy.stg.cliq.go.android.R;
import com.assaabloy.stg.cliq.go.android.main.home.HomeActivity;
import com.assaabloy.stg.cliq.go.android.main.login.services.LoginService;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * Log in with the password from the login screen against the stand-in servers. The reseller
 * account (two systems) gets the system picker; a wrong password shows the login error; picking a
 * system logs in and the dashboard starts.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * Gives each test a fresh directory for the jobs' state, so no run sees another's data.
     */
    @Rule
    public final TemporaryFolder stateDir = new TemporaryFolder();

    private LoginJobs jobs;

    @Before
    public void activateBob() throws Exception {
        // The jobs are started and the account activated before each test, so the login screen
        // opens with a certificate already present.
        jobs = LoginJobs.start(stateDir.getRoot().toPath());
        jobs.activate(LoginJobs.BOB, LoginJobs.PASSWORD);
    }

    @After
    public void stop() {
        // Stops what start launched; without it the next test would share its running state.
        jobs.stop();
    }

    @Test
    public void wrongPasswordShowsTheErrorAndTwoSystemsThePickerThenTheDashboard() throws Exception {
        final LoginActivity login = LoginJobs.launchLogin();
        final TextView account = login.findViewById(R.id.editText_loginFragment_loginAccount);
        // After activation, the account field shows the certificate's display name rather than its
        // alias.
        assertEquals("Bob Reseller", account.getText().toString());

        // Wrong password: version check and systems pass, the picker's login is refused.
        LoginJobs.typePasswordAndTapLogin(login, "wrong-password");
        // This run only reaches the system picker; the password itself is checked by the login
        // that follows the pick.
        LoginJobs.runIntentService(LoginJobs.nextStartedService(LoginService.class));
        AlertDialog picker = resellerDialog(login);
        pick(picker, 1);
        LoginJobs.runIntentService(LoginJobs.nextStartedService(LoginService.class));
        // The login error is shown as the result text of the progress dialog, not as a separate
        // dialog.
        assertEquals(login.getString(R.string.login_error_general), LoginJobs.progressDialogText(login));
        assertNull("no dashboard after a wrong password", shadowOf(login).getNextStartedActivity());
        // A tap on the error closes it.
        ((androidx.fragment.app.DialogFragment) login.getSupportFragmentManager().findFragmentByTag("ProgressDialogFragment"))
                .requireView().findViewById(R.id.relativeLayout_dialogProgress_resultContainer).performClick();
        // Dismissing the fragment is posted to the main looper, so the looper must idle before the
        // fragment is gone.
        ShadowLooper.idleMainLooper();
        assertNull(login.getSupportFragmentManager().findFragmentByTag("ProgressDialogFragment"));

        // The right password: the picker lists both systems; picking the second logs in to it.
        LoginJobs.typePasswordAndTapLogin(login, LoginJobs.PASSWORD);
        LoginJobs.runIntentService(LoginJobs.nextStartedService(LoginService.class));
        picker = resellerDialog(login);
        final ListView systems = picker.getListView();
        assertEquals(2, systems.getAdapter().getCount());
        assertEquals("Stand-in Office A", systems.getAdapter().getItem(0).toString());
        assertEquals("Stand-in Warehouse B", systems.getAdapter().getItem(1).toString());
        pick(picker, 1);
        // This second service run logs in to the picked system; only then is the dashboard
        // started.
        LoginJobs.runIntentService(LoginJobs.nextStartedService(LoginService.class));

        // The toolbar title naming the second system shows that the pick, not the first entry,
        // decided the login.
        final HomeActivity home = LoginJobs.followToDashboard(login).get();
        final TextView title = home.findViewById(R.id.textView_toolbarActivityBase_title);
        assertEquals("Stand-in Warehouse B", title.getText().toString());
    }

    /**
     * Finds the picker by its default tag and asserts it is showing with the select-system title
     * before returning the platform AlertDialog.
     */
    private static AlertDialog resellerDialog(LoginActivity login) {
        final LoginResellerDialogFragment fragment =
                LoginResellerDialogFragment.findDialogWithDefaultTag(login.getSupportFragmentManager());
        assertNotNull("no system picker", fragment);
        final AlertDialog dialog = (AlertDialog) fragment.getDialog();
        assertTrue(dialog.isShowing());
        assertEquals(login.getString(R.string.generic_select_system),
                shadowOf(dialog).getTitle().toString());
        return dialog;
    }

    private static void pick(AlertDialog dialog, int index) {
        final ListView list = dialog.getListView();
        // Builds the row view from the adapter and clicks at the same position and id. The looper
        // is then idled so the work the dialog posts on a pick runs before the next service run.
        list.performItemClick(list.getAdapter().getView(index, null, list), index, index);
        ShadowLooper.idleMainLooper();
    }
}
