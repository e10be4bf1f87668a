package com.assaabloy.stg.cliq.go.android.main.pds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import androidx.appcompat.app.AlertDialog;
import org.robolectric.shadows.ShadowDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;


import com.assaabloy.stg.cliq.go.android.domain.BleIdentity;
import com.assaabloy.stg.cliq.go.android.keyupdater.services.BlePd;
import com.assaabloy.stg.cliq.go.android.keyupdater.services.BlePdRepositoryFactory;
import com.assaabloy.stg.cliq.go.android.keyupdater.CliqDeviceService;
import com.assaabloy.stg.cliq.go.android.main.home.HomeActivity;
import com.assaabloy.stg.cliq.go.android.main.login.LoginJobs;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * J35: Bluetooth housekeeping on the dashboard.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.assaabloy.stg.cliq.go.android.promptsandbox") // a sandbox of its own: the device service's singletons stay out of other tests
public class BluetoothPromptTest {

    @Rule
    public final TemporaryFolder stateDir = new TemporaryFolder();

    private LoginJobs jobs;

    @Before
    public void logIn() throws Exception {
        final Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(adapter()).setEnabled(true);
        // The phone tells the app Bluetooth is on, as it does when the user turns it on.
        application.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, BluetoothAdapter.STATE_OFF)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        ShadowLooper.idleMainLooper();
        jobs = LoginJobs.start(stateDir.getRoot().toPath());
        jobs.activate(LoginJobs.ALICE, LoginJobs.PASSWORD);
    }

    @After
    public void stop() {
        jobs.stop();
        BlePdRepositoryFactory.CallFromTestsOnly.resetInstance();
    }


    private static BluetoothAdapter adapter() {
        return ((BluetoothManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /** Runs the start of the device service the dashboard asked for, as Android would. */
    private static CliqDeviceService runDeviceService() {
        final Intent start = LoginJobs.nextStartedService(CliqDeviceService.class);
        final CliqDeviceService service = Robolectric.buildService(CliqDeviceService.class, start).create()
                .startCommand(0, 1).get();
        ShadowLooper.idleMainLooper();
        return service;
    }

    /**
     * J35: with a programming device chosen in an earlier session, the user turns Bluetooth off
     * while on the dashboard: the app asks to turn it on again, and "Turn on" asks the system.
     */
    @Test
    public void turningBluetoothOffBringsTheEnablePrompt() throws Exception {
        final BlePd chosen = new BlePd(new BleIdentity("AA:BB:CC:DD:EE:02", "PD", -60));
        BlePdRepositoryFactory.getModifiableRepository().add(chosen);
        BlePdRepositoryFactory.getModifiableSelectionRepository().addSelected(chosen);
        final HomeActivity home = LoginJobs.logInToDashboard(LoginJobs.PASSWORD).get();
        runDeviceService();

        shadowOf(adapter()).setEnabled(false);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, BluetoothAdapter.STATE_ON)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        ShadowLooper.idleMainLooper();

        final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull("no prompt", dialog);
        assertTrue(dialog.isShowing());
        final List<String> texts = texts(dialog.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.containsAll(List.of(
                "Bluetooth is needed to connect to programming devices.", "Turn on", "Not now")));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        final Intent request = shadowOf(home).getNextStartedActivity();
        assertNotNull("no request to the system", request);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());

        // The user allows it: the system turns Bluetooth on and says so.
        shadowOf(adapter()).setEnabled(true);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, BluetoothAdapter.STATE_OFF)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        shadowOf(home).receiveResult(request, Activity.RESULT_OK, null);
        ShadowLooper.idleMainLooper();
    }

    private static List<String> texts(View view) {
        final List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
