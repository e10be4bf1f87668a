/*
 * Logs Alice in through LoginJobs in a temporary state directory, then starts CliqDeviceService
 * from the intent the dashboard login queued, under Robolectric's service controller. It checks
 * the foreground notification's title, text, ongoing flag, minimum priority and single "Stop"
 * action. It then sends that action's pending intent and skips started-service intents until the
 * stop action appears. That intent goes to the same service instance, and the test expects
 * foreground ended, the notification removed and the service stopped by itself.
 */
package com.assaabloy.stg.cliq.go.android.keyupdater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

/**
 * After login the device service the dashboard starts runs in the foreground with a quiet,
 * ongoing notification "Programming devices / Connected to programming devices"; its "Stop" action
 * ends the service and takes the notification away.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.assaabloy.stg.cliq.go.android.notificationsandbox") // a sandbox of its own: the device service's singletons stay out of other tests
public class DeviceServiceNotificationTest {

    /**
     * Gives each test a fresh directory for the login state, which is removed after the test.
     */
    @Rule
    public final TemporaryFolder stateDir = new TemporaryFolder();

    private LoginJobs jobs;

    @Before
    public void logIn() throws Exception {
        // Activation has to come before the test's dashboard login, which needs an activated
        // account.
        jobs = LoginJobs.start(stateDir.getRoot().toPath());
        jobs.activate(LoginJobs.ALICE, LoginJobs.PASSWORD);
    }

    @After
    public void stop() {
        // Runs after each test, also after a failed assertion, so the login jobs do not carry
        // over.
        jobs.stop();
    }

    @Test
    public void foregroundNotificationWhoseStopActionEndsTheService() throws Exception {
        LoginJobs.logInToDashboard(LoginJobs.PASSWORD);
        // The intent the login queued for CliqDeviceService, so the service is started with the
        // action and extras the app itself used.
        final Intent start = LoginJobs.nextStartedService(CliqDeviceService.class);
        final ServiceController<CliqDeviceService> controller =
                Robolectric.buildService(CliqDeviceService.class, start).create().startCommand(0, 1);
        final CliqDeviceService service = controller.get();
        // Runs work the service posted to the main looper, so the foreground notification is in
        // place before it is read.
        ShadowLooper.idleMainLooper();

        final Notification notification = shadowOf(service).getLastForegroundNotification();
        assertNotNull("not in the foreground", notification);
        assertEquals("Programming devices", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Connected to programming devices",
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The ongoing flag is one bit of the flags mask, so only that bit is tested.
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(NotificationCompat.PRIORITY_MIN, notification.priority);
        assertEquals(1, notification.actions.length);
        assertEquals("Stop", notification.actions[0].title.toString());

        // The user taps "Stop": the system sends the action's intent to the service.
        notification.actions[0].actionIntent.send();
        // Other intents for CliqDeviceService may be queued before the stop intent. The loop
        // discards them until the intent whose action is the stop action appears.
        Intent stop;
        do {
            stop = LoginJobs.nextStartedService(CliqDeviceService.class);
        } while (!"CliqDeviceService.ACTION_STOP_SERVICE".equals(stop.getAction()));
        // The stop intent goes to the existing controller, so the same service instance handles
        // it, as start id 2.
        controller.withIntent(stop).startCommand(0, 2);
        ShadowLooper.idleMainLooper();
        // Three separate checks after the stop: foreground ended, the notification was asked to be
        // removed, and the service called stopSelf.
        assertTrue("still in the foreground", shadowOf(service).isForegroundStopped());
        assertTrue("notification kept", shadowOf(service).getNotificationShouldRemoved());
        assertTrue("service runs on", shadowOf(service).isStoppedBySelf());
    }
}
