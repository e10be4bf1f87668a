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
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanSettings;
import android.bluetooth.le.ScanResult;
import android.os.SystemClock;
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
 * J30/J31: programming devices screen of a logged-in user (Bluetooth on, location granted). The
 * dashboard starts the device service, which scans; the phone's Bluetooth stack hands the scan a
 * programming device's advertisement (manufacturer 302, 'M'); the user confirms it, sees it listed,
 * removes it (confirmation) and sees the empty list. The app's BLE scanner is a process-wide singleton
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
    static LoginJobs bluetoothOnAndActivated(java.nio.file.Path stateDir) throws Exception {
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
        jobs.stop();
        BlePdRepositoryFactory.CallFromTestsOnly.resetInstance();
    }


    static BluetoothAdapter adapter() {
        return ((BluetoothManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /** A programming device's advertisement: manufacturer data of company 302 starting with 'M'. */
    private static ScanResult advertisement(String mac, int rssi) throws Exception {
        final byte[] bytes = {2, 0x01, 0x06, 6, (byte) 0xFF, 0x2E, 0x01, 0x4D, 0x01, 0x02};
        final ScanRecord record = (ScanRecord) ScanRecord.class.getMethod("parseFromBytes", byte[].class)
                .invoke(null, (Object) bytes);
        return new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac), record, rssi,
                SystemClock.elapsedRealtimeNanos());
    }

    private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        final long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        while (System.nanoTime() < end) {
            ShadowLooper.idleMainLooper();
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
        // The Bluetooth stack hands the app's scan the programming device's advertisement.
        final ScanResult found = advertisement("AA:BB:CC:DD:EE:01", -60);
        for (final ScanCallback callback : scanner.getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, found);
        }
        final View rows = selection.findViewById(R.id.recyclerView_fragmentAddBlePds);
        assertTrue("no PD listed", waitFor(() -> texts(rows).size() > 0));
        assertTrue(texts(rows).toString(), texts(rows).contains("AA:BB:CC:DD:EE:01"));

        // The only device found is selected; the user confirms it and is back at the list.
        selection.findViewById(R.id.button_buttonbarPositiveNegative_positive).performClick();
        assertTrue("selection screen stays", waitFor(selection::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(selection).getResultCode());
        shadowOf(list).receiveResult(selectionIntent, Activity.RESULT_OK, null);
        ShadowLooper.idleMainLooper();
        final View added = list.findViewById(R.id.recyclerView_fragmentProgrammingDevices);
        assertTrue(texts(list.getWindow().getDecorView()).toString(),
                waitFor(() -> texts(added).contains("AA:BB:CC:DD:EE:01")));

        // J31: the row's remove button asks first; confirming removes the device from the list.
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
