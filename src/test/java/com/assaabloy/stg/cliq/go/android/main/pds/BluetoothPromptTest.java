/*
 * Logs in to the dashboard with Bluetooth on and a programming device already selected, then turns
 * Bluetooth off by broadcast and checks the enable prompt. The Turn on button must start the
 * system's enable request. Setup comes from the shared programming-device helper, and the
 * repositories it fills are static, so teardown stops the jobs and resets the repository factory.
 * The device service has to run before Bluetooth is turned off, and the looper is idled after each
 * broadcast and click so their handlers run.
 */
package com.assaabloy.stg.cliq.go.android.main.pds;

import static com.assaabloy.stg.cliq.go.android.ActivationJobs.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import androidx.appcompat.app.AlertDialog;
import org.robolectric.shadows.ShadowDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import java.util.List;


import com.assaabloy.stg.cliq.go.android.domain.BleIdentity;
import com.assaabloy.stg.cliq.go.android.keyupdater.services.BlePd;
import com.assaabloy.stg.cliq.go.android.keyupdater.services.BlePdRepositoryFactory;
import com.assaabloy.stg.cliq.go.android.main.home.HomeActivity;
import com.assaabloy.stg.cliq.go.android.main.login.LoginJobs;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Bluetooth housekeeping on the dashboard.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.assaabloy.stg.cliq.go.android.promptsandbox") // a sandbox of its own: the device service's singletons stay out of other tests
public class BluetoothPromptTest {

    /**
     * Each test gets a fresh state directory for the logged-in jobs.
     */
    @Rule
    public final TemporaryFolder stateDir = new TemporaryFolder();

    private LoginJobs jobs;

    @Before
    public void logIn() throws Exception {
        // The helper turns Bluetooth on, activates the account and returns the jobs, which
        // teardown must stop.
        jobs = ProgrammingDeviceJobsTest.bluetoothOnAndActivated(stateDir.getRoot().toPath());
    }

    @After
    public void stop() {
        jobs.stop();
        // Clears the static repository the test filled with the chosen device; otherwise the
        // selection would still be there for later tests.
        BlePdRepositoryFactory.CallFromTestsOnly.resetInstance();
    }


    /**
     * With a programming device chosen in an earlier session, the user turns Bluetooth off
     * while on the dashboard: the app asks to turn it on again, and "Turn on" asks the system.
     */
    @Test
    public void turningBluetoothOffBringsTheEnablePrompt() throws Exception {
        // The device is both added to the repository and marked selected, standing for a choice
        // made in an earlier session, before the dashboard opens.
        final BlePd chosen = new BlePd(new BleIdentity("AA:BB:CC:DD:EE:02", "PD", -60));
        BlePdRepositoryFactory.getModifiableRepository().add(chosen);
        BlePdRepositoryFactory.getModifiableSelectionRepository().addSelected(chosen);
        final HomeActivity home = LoginJobs.logInToDashboard(LoginJobs.PASSWORD).get();
        // The device service is run by hand after login, so it is running with the chosen device
        // when Bluetooth turns off.
        ProgrammingDeviceJobsTest.runDeviceService();

        // The adapter is set off before the broadcast, so code that checks the adapter on
        // receiving the state change sees it off.
        shadowOf(ProgrammingDeviceJobsTest.adapter()).setEnabled(false);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, BluetoothAdapter.STATE_ON)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        // The receiver runs on the main looper; the dialog exists only after this idle.
        ShadowLooper.idleMainLooper();

        final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull("no prompt", dialog);
        assertTrue(dialog.isShowing());
        // Collects every text in the dialog's view tree, so the check covers both the message and
        // the button labels; on failure it prints what was found.
        final List<String> texts = texts(dialog.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.containsAll(List.of(
                "Bluetooth is needed to connect to programming devices.", "Turn on", "Not now")));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Turn on must ask the system via ACTION_REQUEST_ENABLE rather than enable the adapter
        // itself, so the request is read from the activities started by the dashboard.
        final Intent request = shadowOf(home).getNextStartedActivity();
        assertNotNull("no request to the system", request);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());

        // The user allows it: the system turns Bluetooth on and says so.
        shadowOf(ProgrammingDeviceJobsTest.adapter()).setEnabled(true);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, BluetoothAdapter.STATE_OFF)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        // The system's answer comes back as a RESULT_OK result for the same request intent. No
        // assertion follows, so this step only checks that handling the result and the broadcast
        // runs without an exception.
        shadowOf(home).receiveResult(request, Activity.RESULT_OK, null);
        ShadowLooper.idleMainLooper();
    }
}
