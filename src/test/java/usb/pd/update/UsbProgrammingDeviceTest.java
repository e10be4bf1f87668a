package usb.pd.update;

import static com.assaabloy.stg.cliq.go.android.ActivationJobs.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;

import com.assaabloy.stg.cliq.go.android.PhoneUsb;
import com.assaabloy.stg.cliq.go.android.R;
import com.assaabloy.stg.cliq.go.android.StartApp;
import com.assaabloy.stg.cliq.go.android.dataprovider.KeyRepository;
import com.assaabloy.stg.cliq.go.android.domain.AbstractKeyContainer;
import com.assaabloy.stg.cliq.go.android.domain.KeyDto;
import com.assaabloy.stg.cliq.go.android.keyupdater.services.AvailableKeyService;
import com.assaabloy.stg.cliq.go.android.keyupdater.services.UsbPdRepositoryFactory;
import com.assaabloy.stg.cliq.go.android.keyupdater.services.usb.pd.UsbCliqPdUpdateOperationListener;
import com.assaabloy.stg.cliq.go.android.main.keys.KeyJobs;
import com.assaabloy.stg.cliq.go.android.main.keys.main.KeyListActivity;
import com.assaabloy.stg.cliq.go.android.main.login.LoginJobs;
import com.assaabloy.stg.cliq.go.android.main.pds.ProgrammingDeviceJobsTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import app.chain.SystemClock;
import app.remote.RpConnectionFactory;
import d.a.a.a.e.usb.ConnectionManager;
import d.a.a.a.e.usb.UsbPdConnection;
import standin.device.StandInKey;

/**
 * Alice plugs a USB programming device holding Carl's key (changes wait on the server) into
 * the phone and allows the app to use it: the app opens the PD, identifies it and the key, and the
 * key list shows the key as connected. The app starts the key's update, which its licence check
 * stops: nothing reaches the key. Behind the check (the operation's own steps from the one after
 * it), a key that refuses a command ends in the failure dialog, and a key that takes them is
 * programmed: the server holds it programmed and the app says so. The USB stack's singletons are
 * bound to the first Application of a sandbox: this test gets a sandbox of its own.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhoneUsb.class, instrumentedPackages = "usb.pd.update.ownsandbox")
public class UsbProgrammingDeviceTest {

    private static final String SERIAL = "PD-USB-0001"; // the start's USB PD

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
        KeyJobs.closeScreens();
        jobs.stop();
    }

    @Test
    public void pluggedPdShowsItsKeyWhoseUpdateStopsAtTheLicenceCheckAndRunsBehindIt() throws Exception {
        final var home = LoginJobs.logInToDashboard(LoginJobs.PASSWORD).get();
        ProgrammingDeviceJobsTest.runDeviceService();
        final KeyListActivity keys = KeyJobs.openKeyList(home);
        final StandInKey carl = StartApp.plugUsbPd("42:STANDINA:1:1002:A-002");

        final RecyclerView list = keys.findViewById(R.id.recyclerView_fragmentKeyList);
        assertTrue(texts(list).toString(), waitFor(() -> texts(list).contains("Connected key")));
        assertEquals("Carl", KeyJobs.keyTitles(list).get(0));
        final var usbPd = UsbPdRepositoryFactory.getRepository().get(SERIAL);
        assertEquals("A-002", usbPd.getCliqKey().getMarking());

        // The update the app started stops at the licence check: the key gets no command.
        assertTrue(waitFor(() -> usbPd.getStatus() == AbstractKeyContainer.State.ERROR));
        assertTrue(carl.programmingFrames().isEmpty());

        // Behind the check, a key that refuses a command: the failure dialog.
        carl.refuseWith(StandInKey.CMD_ERR);
        updateBehindLicenceCheck();
        assertTrue(waitFor(() -> shown("Try again.")));
        assertFalse(carl.programmingFrames().isEmpty());

        // A key that takes the server's commands is programmed.
        carl.refuseWith(StandInKey.EXECUTED);
        updateBehindLicenceCheck();
        assertTrue(waitFor(() -> shown("The key is updated.")));
        // The key as the app reads it back from the server: validity and schedule programmed.
        final KeyDto carlOnServer = KeyRepository.INSTANCE.get(usbPd.getCliqKey().getCliqIdentity());
        assertFalse(carlOnServer.getValidity().hasPendingJob());
        assertFalse(carlOnServer.getSchedule().hasPendingJob());
    }

    /** The app's USB update with its own listener, started as UsbPdService starts it. */
    private static void updateBehindLicenceCheck() {
        final UsbPdConnection connection = ConnectionManager.getInstance().getDevice(SERIAL);
        final var listener = new UsbCliqPdUpdateOperationListener(
                AvailableKeyService.getInstance().getConnectedDeviceRegister().getKeyContainerStatusRegister());
        assertTrue(new BehindLicenceCheck(RuntimeEnvironment.getApplication(), connection, listener).start());
    }

    /** The operation's own helper and steps from the one after its licence check. */
    private static final class BehindLicenceCheck extends UsbPdUpdateOperation {
        private final Context context;

        BehindLicenceCheck(Context context, UsbPdConnection connection, UpdateListener listener) {
            super(context, connection, listener);
            this.context = context;
        }

        @Override
        protected void onStart() {
            final OperationHelper helper = new OperationHelper(context.getPackageName(),
                    RpConnectionFactory.getInstance(context));
            ReflectionHelpers.setField(this, "operationHelper", helper);
            final ReadKeyInfoStep readKeyInfo = new ReadKeyInfoStep(helper);
            final SendCommandsStep sendCommands = new SendCommandsStep(helper);
            readKeyInfo.setOnSuccess(sendCommands);
            sendCommands.setOnSuccess(new ReadKeyStatusStep(new SystemClock(), helper));
            readKeyInfo.start(this::succeed, this::fail);
        }
    }

    private static boolean shown(String text) {
        final Dialog dialog = ShadowDialog.getLatestDialog();
        final List<String> shown = dialog == null ? List.of() : texts(dialog.getWindow().getDecorView());
        return shown.contains(text);
    }

    /** Lets the phone's time run (the PD is polled every 100 ms) until the condition holds. */
    private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        final long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
        while (System.nanoTime() < end) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }
}
