package com.assaabloy.stg.cliq.go.android.main.pds;

import static com.assaabloy.stg.cliq.go.android.ActivationJobs.texts;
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
import java.util.List;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import com.assaabloy.stg.cliq.go.android.R;
import com.assaabloy.stg.cliq.go.android.keyupdater.services.BlePdRepositoryFactory;
import com.assaabloy.stg.cliq.go.android.keyupdater.CliqDeviceService;
import com.assaabloy.stg.cliq.go.android.main.discovery.BlePdSelectionActivity;
import com.assaabloy.stg.cliq.go.android.main.home.HomeActivity;
import com.assaabloy.stg.cliq.go.android.main.login.LoginJobs;

import com.assaabloy.stg.cliq.go.android.BluetoothStack;
import com.assaabloy.stg.cliq.go.android.main.cylinders.services.CylindersIntentService;
import com.assaabloy.stg.cliq.go.android.main.keys.services.KeysIntentService;
import com.assaabloy.stg.cliq.go.android.main.keys.KeyJobs;
import com.assaabloy.stg.cliq.go.android.main.keys.main.KeyListActivity;
import standin.device.StandInBluetoothPd;
import standin.device.StandInKey;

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
 * Programming devices screen of a logged-in user (Bluetooth on, location granted). The
 * dashboard starts the device service, which scans; a stand-in programming device in reach
 * advertises (manufacturer 302, 'M'); the user confirms it, sees it listed, the PD connects at once
 * and identifies, the dashboard's panel and the key list show its key; the user removes it
 * (confirmation) and sees the empty list. The app's BLE scanner is a process-wide singleton
 * bound to the first Application of a sandbox: this test gets a sandbox of its own (its own config).
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.assaabloy.stg.cliq.go.android.main.pds.ownsandbox")
public class ProgrammingDeviceJobsTest {

    @Rule
    public final TemporaryFolder stateDir = new TemporaryFolder();

    private LoginJobs jobs;

    @Before
    public void logIn() throws Exception {
        jobs = bluetoothOnAndActivated(stateDir.getRoot().toPath());
    }

    /** Bluetooth on and location allowed, as the user sets the phone up, and Alice's account activated. */
    public static LoginJobs bluetoothOnAndActivated(java.nio.file.Path stateDir) throws Exception {
        final Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(adapter()).setEnabled(true);
        // The phone tells the app Bluetooth is on, as it does when the user turns it on.
        application.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, BluetoothAdapter.STATE_OFF)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        ShadowLooper.idleMainLooper();
        final LoginJobs jobs = LoginJobs.start(stateDir);
        jobs.activate(LoginJobs.ALICE, LoginJobs.PASSWORD);
        return jobs;
    }

    @After
    public void stop() {
        KeyJobs.closeScreens();
        jobs.stop();
        BlePdRepositoryFactory.CallFromTestsOnly.resetInstance();
    }


    static BluetoothAdapter adapter() {
        return ((BluetoothManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        final long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        while (System.nanoTime() < end) {
            // The phone's clock runs on too: the app's Bluetooth steps wait on it.
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    /** Runs the start of the device service the dashboard asked for, as Android would. */
    public static CliqDeviceService runDeviceService() {
        final Intent start = LoginJobs.nextStartedService(CliqDeviceService.class);
        final CliqDeviceService service = Robolectric.buildService(CliqDeviceService.class, start).create()
                .startCommand(0, 1).get();
        ShadowLooper.idleMainLooper();
        return service;
    }

    @Test
    public void addsAScannedBluetoothProgrammingDevice() throws Exception {
        final HomeActivity home = LoginJobs.logInToDashboard(LoginJobs.PASSWORD).get();
        runDeviceService();
        LoginJobs.runStartedServices(CylindersIntentService.class, KeysIntentService.class);
        final BlePdListActivity list = Robolectric.buildActivity(BlePdListActivity.class,
                new Intent(home, BlePdListActivity.class)).setup().get();
        ShadowLooper.idleMainLooper();
        list.findViewById(R.id.floatingActionButton_fragmentProgrammingDevices_add).performClick();
        final Intent selectionIntent = shadowOf(list).getNextStartedActivity();
        assertNotNull(selectionIntent);
        assertEquals(BlePdSelectionActivity.class.getName(), selectionIntent.getComponent().getClassName());
        final BlePdSelectionActivity selection =
                Robolectric.buildActivity(BlePdSelectionActivity.class, selectionIntent).setup().get();
        ShadowLooper.idleMainLooper();
        final ShadowBluetoothLeScanner scanner = shadowOf(adapter().getBluetoothLeScanner());
        assertTrue("not scanning", waitFor(() -> !scanner.getScanCallbacks().isEmpty()));
        // A programming device holding Alice's key (nothing pending) is in reach and advertises.
        final StandInBluetoothPd pd = BluetoothStack.inReach(new StandInBluetoothPd("AA:BB:CC:DD:EE:01", "1.4.2"));
        pd.insert(new StandInKey(42, "STANDINA", 1, 1001, "A-001"));
        BluetoothStack.advertise(pd, -60);
        final View rows = selection.findViewById(R.id.recyclerView_fragmentAddBlePds);
        assertTrue("no PD listed", waitFor(() -> texts(rows).size() > 0));
        assertTrue(texts(rows).toString(), texts(rows).containsAll(
                List.of(selection.getString(R.string.generic_mpd_short), "AA:BB:CC:DD:EE:01")));

        // The only device found is selected; the user confirms it and is back at the list.
        selection.findViewById(R.id.button_buttonbarPositiveNegative_positive).performClick();
        assertTrue("selection screen stays", waitFor(selection::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(selection).getResultCode());
        shadowOf(list).receiveResult(selectionIntent, Activity.RESULT_OK, null);
        ShadowLooper.idleMainLooper();
        final View added = list.findViewById(R.id.recyclerView_fragmentProgrammingDevices);
        assertTrue(texts(list.getWindow().getDecorView()).toString(),
                waitFor(() -> texts(added).contains("AA:BB:CC:DD:EE:01")));
        // The selected PD connects at once and identifies: the app turns its network LED on, the
        // dashboard's panel shows the key in it, and the key list marks the key as in a Bluetooth PD.
        assertTrue("PD not connected", waitFor(() -> Integer.valueOf(1).equals(pd.indications().get(StandInBluetoothPd.NETWORK_LED))));
        assertTrue(texts(home.getWindow().getDecorView()).toString(),
                waitFor(() -> texts(home.getWindow().getDecorView()).containsAll(List.of("Alice", "A-001", "100%"))));
        KeyJobs.rowWithText(home.findViewById(R.id.recyclerView_fragmentHome_navigation), "6 keys").performClick();
        final KeyListActivity keys = KeyJobs.follow(home, KeyListActivity.class);
        LoginJobs.runStartedServices(KeysIntentService.class);
        final View alice = KeyJobs.rowWithText(keys.findViewById(R.id.recyclerView_fragmentKeyList), "Alice");
        assertEquals(R.drawable.ic_pd_key_bluetooth, shadowOf(((android.widget.ImageView) alice.findViewById(
                R.id.imageView_listItemKeyItem_leftIcon)).getDrawable()).getCreatedFromResId());

        // The row's remove button asks first; confirming removes the device from the list.
        list.findViewById(R.id.imageButton_listitemAddedDevices_remove).performClick();
        ShadowLooper.idleMainLooper();
        final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull("no confirmation", dialog);
        assertTrue(dialog.isShowing());
        assertTrue(texts(dialog.getWindow().getDecorView()).toString(), texts(dialog.getWindow().getDecorView())
                .containsAll(java.util.List.of("Remove the programming device?", "Confirm")));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(texts(list.getWindow().getDecorView()).toString(),
                waitFor(() -> !texts(list.getWindow().getDecorView()).contains("AA:BB:CC:DD:EE:01")));
        assertTrue(texts(list.getWindow().getDecorView()).contains(list.getString(R.string.programming_devices_empty)));
    }
}
