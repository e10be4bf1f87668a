/*
 * Two Robolectric checks of start-up. One launches the app as a user would and inspects the first
 * screen. The other binds CliqDeviceService through the application and checks that it posts a
 * foreground notification.
 */
package com.assaabloy.stg.cliq.go.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.assaabloy.stg.cliq.go.android.keyupdater.CliqDeviceService;
import com.assaabloy.stg.cliq.go.android.main.login.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

/**
 * A new install (no account certificate yet) starts at the login screen with the Activate button; the
 * device service binds as HomeActivity binds it (the service given to Robolectric, which has no binder of its own).
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void newInstallShowsActivate() throws Exception {
        // StartApp.launch builds the manifest's launcher activity, sets it up and idles the main
        // looper, so the checks below see a laid-out screen.
        final Activity activity = StartApp.launch();

        assertTrue(activity.getApplication() instanceof CliqGoApplication);
        assertTrue(activity instanceof LoginActivity);
        final TextView button = activity.findViewById(R.id.button_loginFragment_primary);
        assertTrue(button.isShown());
        // Compares with the resource string rather than a literal, so the check follows the app's
        // resources.
        assertEquals(activity.getString(R.string.action_activate), button.getText().toString());
        assertTrue(activity.findViewById(R.id.constraintLayout_go_logo).isShown());
    }

    @Test
    public void deviceServiceBindsAndGoesForeground() {
        final Application application = RuntimeEnvironment.getApplication();
        final CliqDeviceService service = Robolectric.buildService(CliqDeviceService.class).create().get();
        // Maps the service's component name to its own onBind result, so bindService below hands
        // that binder to CLIQ_DEVICE_SERVICE.
        Shadows.shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(application, CliqDeviceService.class), service.onBind(new Intent()));

        assertTrue(application.bindService(new Intent(application, CliqDeviceService.class),
                CliqGoApplication.CLIQ_DEVICE_SERVICE, Context.BIND_AUTO_CREATE));
        // The connection callback is posted to the main looper; idling runs it before the
        // notification is checked.
        ShadowLooper.idleMainLooper();
        assertNotNull(Shadows.shadowOf(service).getLastForegroundNotification());
    }
}
