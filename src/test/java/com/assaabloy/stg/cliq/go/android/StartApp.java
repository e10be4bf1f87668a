package com.assaabloy.stg.cliq.go.android;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import com.assaabloy.stg.cliq.go.android.main.cylinders.services.CylindersIntentService;
import com.assaabloy.stg.cliq.go.android.main.home.HomeActivity;
import com.assaabloy.stg.cliq.go.android.main.keys.services.KeysIntentService;
import com.assaabloy.stg.cliq.go.android.main.login.LoginJobs;
import com.assaabloy.stg.cliq.go.android.main.pds.ProgrammingDeviceJobsTest;

import standin.StandIn;
import standin.device.StandInBluetoothPd;
import standin.device.StandInKey;
import standin.device.UsbPdStandIn;

/**
 * The start: the host's part of starting the app in Robolectric, as a user starts it. It starts the
 * stand-in servers on their default ports (src/main/resources/serverconfig.properties names the
 * directory service on localhost:18443) and has this JVM trust their CA, launches the manifest's launcher
 * activity through the Application, and writes target/screenshots/&lt;screen&gt;.png and .txt (the visible
 * texts, also printed).
 *
 * <p>{@code mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false}
 * (not in the default test run: the name matches none of surefire's test patterns).
 *
 * <p>With {@code -Dstart.pd=true}: Bluetooth on, Alice's account activated (stand-in servers on free
 * ports), her login, and a stand-in Bluetooth programming device holding her key selected;
 * the screenshot is the dashboard with the connected PD, its key and battery.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = PhoneUsb.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        if (Boolean.getBoolean("start.pd") || System.getProperty("start.usbPd") != null) {
            startWithPd(System.getProperty("start.usbPd"));
            return;
        }
        final StandIn standIn = StandIn.start();
        System.out.println("Stand-in servers running, directory service " + standIn.getDirectoryUrl());
        System.setProperty("javax.net.ssl.trustStore", standIn.getTrustStore().toAbsolutePath().toString());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        try {
            screenshot(launch());
        } finally {
            standIn.stop();
        }
    }

    /** A USB PD holding the given key ({@code usbKey}, see {@link #plugUsbPd}) when one is given, else a Bluetooth PD. */
    private static void startWithPd(String usbKey) throws Exception {
        final LoginJobs jobs = ProgrammingDeviceJobsTest.bluetoothOnAndActivated(Files.createTempDirectory("standin"));
        try {
            final HomeActivity home = LoginJobs.logInToDashboard(LoginJobs.PASSWORD).get();
            ProgrammingDeviceJobsTest.runDeviceService();
            LoginJobs.runStartedServices(CylindersIntentService.class, KeysIntentService.class);
            final String marking;
            if (usbKey != null) {
                plugUsbPd(usbKey);
                marking = usbKey.split(":")[4];
            } else {
                final StandInBluetoothPd pd = BluetoothStack.inReach(new StandInBluetoothPd("AA:BB:CC:DD:EE:01", "1.4.2"));
                pd.insert(new StandInKey(42, "STANDINA", 1, 1001, "A-001"));
                BluetoothStack.select(pd);
                marking = "A-001";
            }
            final List<String> texts = new ArrayList<>();
            ProgrammingDeviceJobsTest.waitFor(() -> {
                texts.clear();
                visibleTexts(home.getWindow().getDecorView(), texts);
                return texts.contains(marking);
            });
            screenshot(home);
        } finally {
            jobs.stop();
        }
    }

    /** Launches the launcher activity of the manifest (DeviceParts set up the device before the Application). */
    static Activity launch() throws ClassNotFoundException {
        final Application application = RuntimeEnvironment.getApplication();
        final Intent intent = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        final Class<? extends Activity> launcher =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        final Activity activity = Robolectric.buildActivity(launcher, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /**
     * {@code -Dstart.usbPd=42:STANDINA:1:1002:A-002} (AA code, system, group, uid and marking of one of the
     * stand-in server's keys): the user plugs a stand-in USB PD holding that key into the phone and allows
     * the app to use it. The app opens it and identifies the PD and the key.
     */
    public static StandInKey plugUsbPd(String key) {
        final String[] part = key.split(":");
        final StandInKey inserted = new StandInKey(Integer.parseInt(part[0]), part[1], Integer.parseInt(part[2]),
                Integer.parseInt(part[3]), part[4]);
        final UsbPdStandIn pd = new UsbPdStandIn("/dev/bus/usb/001/002", "PD-USB-0001");
        pd.insert(inserted);
        PhoneUsb.plugIn(pd);
        return inserted;
    }

    /** Writes the screen at 1080x1920 to target/screenshots/&lt;activity&gt;.png and its visible texts. */
    static void screenshot(Activity activity) throws Exception {
        final View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        final Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));

        final String screen = activity.getClass().getSimpleName();
        final File dir = new File("target/screenshots");
        dir.mkdirs();
        try (OutputStream out = new FileOutputStream(new File(dir, screen + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        final List<String> texts = new ArrayList<>();
        visibleTexts(root, texts);
        final String text = String.join("\n", texts) + "\n";
        Files.write(new File(dir, screen + ".txt").toPath(), text.getBytes(StandardCharsets.UTF_8));
        System.out.print("Screen " + screen + " (target/screenshots/" + screen + ".png):\n" + text);
    }

    static void visibleTexts(View view, List<String> texts) {
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (view instanceof TextView) {
            final TextView textView = (TextView) view;
            if (textView.getText().length() > 0) {
                texts.add(textView.getText().toString());
            } else if (view instanceof EditText && textView.getHint() != null) {
                texts.add("[" + textView.getHint() + "]");
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                visibleTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
