/*
 * Checks that adding one Saturday period on the schedule screen is saved to the server. A
 * CylinderKeyEditJobs instance is built on the test's temporary folder before each test and
 * stopped after it. The test goes from the key details to the schedule screen, through the
 * add-period menu and its dialog, and then to Save. The KeysIntentService that Save starts is run
 * by hand. The key's stored JSON is then read back until it holds six desired intervals.
 */
package com.assaabloy.stg.cliq.go.android.main.keys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;

import com.assaabloy.stg.cliq.go.android.R;
import com.assaabloy.stg.cliq.go.android.main.CylinderKeyEditJobs;
import com.assaabloy.stg.cliq.go.android.main.keys.details.KeyDetailsActivity;
import com.assaabloy.stg.cliq.go.android.main.keys.schedule.ScheduleActivity;
import com.assaabloy.stg.cliq.go.android.main.keys.services.KeysIntentService;
import com.assaabloy.stg.cliq.go.android.main.login.LoginJobs;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * From Carl's key details (desired schedule: five weekday periods) the user opens the
 * schedule, adds a Saturday period from the menu and saves; the server's Carl key then holds six.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp") // a tall screen shows every row
public class KeyScheduleTest {

    /**
     * The key's uuid, under which its stored JSON is looked up in desiredIntervals and storedText.
     */
    private static final String CARL = "a1000000-0000-4000-8000-000000000002";

    /**
     * A fresh folder for each test, so each run's state starts out empty.
     */
    @Rule
    public final TemporaryFolder stateDir = new TemporaryFolder();

    private CylinderKeyEditJobs jobs;

    @Before
    public void logIn() throws Exception {
        jobs = CylinderKeyEditJobs.onDashboard(stateDir.getRoot().toPath());
    }

    @After
    public void stop() {
        jobs.stop();
    }

    @Test
    public void addsASaturdayPeriodAndSaves() throws Exception {
        final KeyDetailsActivity details = jobs.openKey("Carl");
        details.findViewById(R.id.constraintLayout_fragmentKeyDetailsHeader_scheduleContainer).performClick();
        ShadowLooper.idleMainLooper();
        // The schedule screen is the activity the details screen started. It can only be found
        // after the idle above has run the click's posted work.
        final ScheduleActivity schedule = jobs.follow(details, ScheduleActivity.class).get();
        // The baseline: five periods before any edit, so the later count of six must come from
        // this save.
        assertEquals(5, desiredIntervals());
        final View save = schedule.findViewById(R.id.button_fragmentOptionsSelection_save);
        // Save stays disabled until the schedule differs from what was loaded.
        assertFalse("nothing changed yet", save.isEnabled());

        // clickMenuItem returns whether the activity handled the item, so a missing or ignored add
        // action fails here.
        assertTrue(shadowOf(schedule).clickMenuItem(R.id.action_add_schedule_time_interval));
        ShadowLooper.idleMainLooper();
        final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog starts with today's weekday ticked: only Saturday is wanted.
        for (final int day : new int[]{R.id.toggleButton_fragmentTimeInterval_monday, R.id.toggleButton_fragmentTimeInterval_tuesday,
                R.id.toggleButton_fragmentTimeInterval_wednesday, R.id.toggleButton_fragmentTimeInterval_thursday,
                R.id.toggleButton_fragmentTimeInterval_friday, R.id.toggleButton_fragmentTimeInterval_saturday,
                R.id.toggleButton_fragmentTimeInterval_sunday}) {
            ((ToggleButton) dialog.findViewById(day)).setChecked(day == R.id.toggleButton_fragmentTimeInterval_saturday);
        }
        // The toggles' listeners run before the positive button reads the chosen days.
        ShadowLooper.idleMainLooper();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Confirming the dialog changed the schedule, so Save is now enabled.
        assertTrue(save.isEnabled());
        assertTrue("Back asks before dropping the change", CylinderKeyEditJobs.backAsks(schedule));
        save.performClick();
        ShadowLooper.idleMainLooper();
        // nextStartedService skips other started services and fails if Save started no
        // KeysIntentService. runIntentService runs it on a worker thread and idles the main looper
        // meanwhile.
        LoginJobs.runIntentService(LoginJobs.nextStartedService(KeysIntentService.class));
        // Six is the five weekday periods plus the new Saturday one.
        CylinderKeyEditJobs.idleUntil("six periods on the server", () -> desiredIntervals() == 6);
        // The quotes are part of the match, so only a whole JSON string equal to this interval
        // passes.
        assertTrue(jobs.storedText("keys", CARL).contains("\"R/-W-6T08:00/T17:00\""));
    }

    /**
     * Reads schedule.desiredIntervals of the key's stored JSON and returns its size. The
     * reflective exception is wrapped in an AssertionError so the lambda in idleUntil can call
     * this without a checked exception.
     */
    private int desiredIntervals() {
        try {
            return jobs.stored("keys", CARL).getAsJsonObject("schedule").getAsJsonArray("desiredIntervals").size();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
