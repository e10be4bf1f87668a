package ble.pdupdate;

import static com.assaabloy.stg.cliq.go.android.ActivationJobs.texts;
import static com.assaabloy.stg.cliq.go.android.main.pds.ProgrammingDeviceJobsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.assaabloy.stg.cliq.go.android.BluetoothStack;
import com.assaabloy.stg.cliq.go.android.domain.AbstractKeyContainer;
import com.assaabloy.stg.cliq.go.android.domain.KeyDto;
import com.assaabloy.stg.cliq.go.android.keyupdater.services.AvailableKeyService;
import com.assaabloy.stg.cliq.go.android.keyupdater.services.BlePdRepositoryFactory;
import com.assaabloy.stg.cliq.go.android.keyupdater.services.ble.pd.BleCliqPdUpdateOperationListener;
import com.assaabloy.stg.cliq.go.android.main.cylinders.services.CylindersIntentService;
import com.assaabloy.stg.cliq.go.android.main.home.HomeActivity;
import com.assaabloy.stg.cliq.go.android.main.keys.services.KeysIntentService;
import com.assaabloy.stg.cliq.go.android.main.login.LoginJobs;
import com.assaabloy.stg.cliq.go.android.main.pds.ProgrammingDeviceJobsTest;
import com.assaabloy.stg.cliq.go.android.dataprovider.KeyRepository;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import app.ble.cliq.pairing.BlePeripheral;
import app.ble.cliq.pairing.PeripheralManagerProvider;
import app.cache.notify.MacAddress;
import app.chain.CallbackChain;
import app.remote.RpConnectionFactory;
import standin.device.StandInBluetoothPd;
import standin.device.StandInKey;

/**
 * Carl's key (validity and schedule changes pending) sits in a selected stand-in Bluetooth PD.
 * The app starts the update at once and its licence check (TrustedSourceChecker, whose stand-in
 * never trusts) stops it: nothing reaches the PD's LEDs or the key. Behind the check, the
 * operation's own chain from the step after it (remote-programming check, LEDs, buzzer, remote
 * programming) against the stand-in servers: a key that refuses a command ends in the failure
 * dialog with the error LED and buzzer; a key that takes the frames is programmed, the server holds
 * it programmed and the app says so. Own sandbox: the BLE scanner is a process-wide singleton.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "ble.pdupdate.ownsandbox")
public class BlePdUpdateJobsTest {

    private static final String MAC = "AA:BB:CC:DD:EE:02";

    @Rule
    public final TemporaryFolder stateDir = new TemporaryFolder();

    private LoginJobs jobs;

    @Before
    public void logIn() throws Exception {
        jobs = ProgrammingDeviceJobsTest.bluetoothOnAndActivated(stateDir.getRoot().toPath());
    }

    @After
    public void stop() {
        jobs.stop();
        BlePdRepositoryFactory.CallFromTestsOnly.resetInstance();
    }

    /** The operation's chain as PdUpdateOperation builds it, started at the step after the licence check. */
    private static final class BehindLicenceCheck extends PdUpdateOperation {
        private final Application context;

        BehindLicenceCheck(Application context, BlePeripheral peripheral) {
            super(context, peripheral, new BleCliqPdUpdateOperationListener(
                    AvailableKeyService.getInstance().getConnectedDeviceRegister().getKeyContainerStatusRegister()));
            this.context = context;
        }

        @Override
        protected void performOperation() {
            final OperationHelper helper = new OperationHelper(context.getPackageName(), RpConnectionFactory.getInstance(context));
            try {
                // The field the operation reads its result from.
                final java.lang.reflect.Field field = PdUpdateOperation.class.getDeclaredField("operationHelper");
                field.setAccessible(true);
                field.set(this, helper);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            final CallbackChain check = new RemoteProgrammingCheckStep(helper);
            final CallbackChain programming = new RemoteProgrammingStep(helper);
            final CallbackChain failedBuzzer = new BuzzerReminderFailureStep(helper).setSuccessCallback(this::fail);
            programming.setOnSuccess(new DownloadLedOnStep(helper).setOnSuccess(new BuzzerReminderSuccessStep(helper)));
            programming.setOnFailure(new DownloadLedOffStep(helper).setOnSuccess(new ErrorLedOnStep(helper).setOnSuccess(failedBuzzer)));
            check.setOnSuccess(new DownloadLedBlinkingStep(helper).setOnSuccess(new BuzzerReminderOffStep(helper)
                    .setOnSuccess(new ErrorLedOffStep(helper).setOnSuccess(programming))));
            check.setOnFailure(new ErrorLedOnStep(helper).setOnSuccess(
                    new BuzzerReminderFailureStep(helper).setSuccessCallback(this::fail)));
            check.start(this::succeed, this::fail);
        }
    }

    /** The texts of the dialogs the screen shows now. */
    private static List<String> dialogTexts(FragmentActivity activity) {
        final List<String> all = new ArrayList<>();
        for (final Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof DialogFragment && ((DialogFragment) fragment).getDialog() != null) {
                all.addAll(texts(((DialogFragment) fragment).getDialog().getWindow().getDecorView()));
            }
        }
        return all;
    }

    @Test
    public void updatesAKeyInABluetoothPdBehindTheLicenceCheck() throws Exception {
        final HomeActivity home = LoginJobs.logInToDashboard(LoginJobs.PASSWORD).get();
        ProgrammingDeviceJobsTest.runDeviceService();
        LoginJobs.runStartedServices(CylindersIntentService.class, KeysIntentService.class);
        // Carl's key sits in a PD in reach; the user selects the PD.
        final StandInKey carl = new StandInKey(42, "STANDINA", 1, 1002, "A-002");
        final StandInBluetoothPd pd = BluetoothStack.inReach(new StandInBluetoothPd(MAC, "1.4.2"));
        pd.insert(carl);
        BluetoothStack.select(pd);
        final MacAddress mac = new MacAddress(MAC);

        // Identified, the app starts the update at once; the licence check refuses it (the
        // listener sets the PD to ERROR), and nothing reached the PD's LEDs or the key.
        assertTrue("update not refused", waitFor(() ->
                BlePdRepositoryFactory.getRepository().get(mac).getStatus() == AbstractKeyContainer.State.ERROR));
        assertTrue(carl.programmingFrames().isEmpty());
        assertNull(pd.indications().get(StandInBluetoothPd.DOWNLOAD_LED));
        assertTrue(KeyRepository.INSTANCE.get(42, "STANDINA", 1, 1002).getValidity().hasPendingJob());

        // Behind the check, a key that refuses the first command: failure dialog (shown once the
        // operation has let go of the PD), error LED on, failure buzzer.
        final BlePeripheral peripheral = PeripheralManagerProvider.getInstance().getPeripheral(mac);
        carl.refuseWith(StandInKey.CMD_ERR);
        assertTrue(new BehindLicenceCheck(RuntimeEnvironment.getApplication(), peripheral).start());
        assertTrue(dialogTexts(home).toString(), waitFor(() -> Integer.valueOf(5).equals(pd.indications().get(StandInBluetoothPd.BUZZER))
                && dialogTexts(home).contains("Try again.")));
        assertEquals(Integer.valueOf(1), pd.indications().get(StandInBluetoothPd.ERROR_LED));
        assertFalse(carl.programmingFrames().isEmpty());
        assertFalse(dialogTexts(home).contains("The key is updated."));

        // Behind the check, the key takes every frame: the server marks it programmed, the app
        // reloads it (validity and schedule programmed) and says so; download LED on, success buzzer.
        carl.refuseWith(StandInKey.EXECUTED);
        assertTrue(new BehindLicenceCheck(RuntimeEnvironment.getApplication(), peripheral).start());
        assertTrue(dialogTexts(home).toString(), waitFor(() -> dialogTexts(home).contains("The key is updated.")));
        assertEquals(Integer.valueOf(4), pd.indications().get(StandInBluetoothPd.BUZZER));
        assertEquals(Integer.valueOf(1), pd.indications().get(StandInBluetoothPd.DOWNLOAD_LED));
        assertTrue(carl.programmingFrames().size() > 1);
        final KeyDto reloaded = KeyRepository.INSTANCE.get(42, "STANDINA", 1, 1002);
        assertFalse(reloaded.getValidity().hasPendingJob() || reloaded.getSchedule().hasPendingJob());
    }
}
