/*
 * Drives the task list end to end as Alice: setup logs in and runs the cylinder and key services,
 * then the test opens the task list from its dashboard tile, selects the unassigned Front door,
 * assigns it to Alice's key on the assign screen, reloads, and unassigns it again. Screen content
 * appears only after the matching intent service is run, so each step that writes or reloads data
 * is followed by runStartedServices and an idle. The assign screen is built from lastSent, the
 * parcelled copy the intent callback captures. That callback is registered before login and
 * removed after the test.
 */
package com.assaabloy.stg.cliq.go.android.main.tasklist;

import static com.assaabloy.stg.cliq.go.android.ActivationJobs.find;
import static com.assaabloy.stg.cliq.go.android.ActivationJobs.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.runner.intent.IntentCallback;
import androidx.test.runner.intent.IntentMonitorRegistry;

import com.assaabloy.stg.cliq.go.android.ActivationJobs;
import com.assaabloy.stg.cliq.go.android.R;
import com.assaabloy.stg.cliq.go.android.dataprovider.CylinderRepository;
import com.assaabloy.stg.cliq.go.android.main.cylinders.services.CylindersIntentService;
import com.assaabloy.stg.cliq.go.android.main.home.HomeActivity;
import com.assaabloy.stg.cliq.go.android.main.keys.services.KeysIntentService;
import com.assaabloy.stg.cliq.go.android.main.login.LoginJobs;
import com.assaabloy.stg.cliq.go.android.main.tasklist.assign.TaskAssignActivity;
import com.assaabloy.stg.cliq.go.android.main.tasklist.services.TaskListIntentService;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The task list (dashboard tile) groups the cylinders with pending tasks by the carrier key
 * they are assigned to; selected cylinders are assigned to a key chosen in the assign step, and a
 * key's cylinders are unassigned with its button. Each change is written to the server.
 */
@RunWith(RobolectricTestRunner.class)
public class TaskListJobsTest {

    private static final String FRONT_DOOR = "c1000000-0000-4000-8000-000000000001";
    private static final String SERVER_ROOM = "c1000000-0000-4000-8000-000000000002";
    private static final String ALICE_KEY = "a1000000-0000-4000-8000-000000000001";

    @Rule
    public final TemporaryFolder stateDir = new TemporaryFolder();

    private LoginJobs jobs;
    private HomeActivity home;

    /** The last activity intent the app started, as Android hands it on: parcelled when sent (a copy). */
    private Intent lastSent;
    /**
     * Every started activity intent is written to a parcel and read back. The screen under test
     * then gets a copy carrying only what survives parcelling, as on a real device, not the object
     * the app built.
     */
    private final IntentCallback parcelled = intent -> {
        final Parcel parcel = Parcel.obtain();
        try {
            intent.writeToParcel(parcel, 0);
            // Rewinds to the start of the parcel; without it createFromParcel would read from the
            // end of what was just written.
            parcel.setDataPosition(0);
            lastSent = Intent.CREATOR.createFromParcel(parcel);
        } finally {
            // Recycling in finally returns the parcel to the pool even if writing or reading
            // throws.
            parcel.recycle();
        }
    };

    @Before
    public void logInAsAlice() throws Exception {
        // Registered before login so that every activity start in the test, including the assign
        // screen's, passes through the callback.
        IntentMonitorRegistry.getInstance().addIntentCallback(parcelled);
        jobs = LoginJobs.start(stateDir.getRoot().toPath());
        jobs.activate(LoginJobs.ALICE, LoginJobs.PASSWORD);
        home = LoginJobs.logInToDashboard(LoginJobs.PASSWORD).get();
        LoginJobs.runStartedServices(CylindersIntentService.class, KeysIntentService.class);
    }

    @After
    public void stop() {
        // The registry is a process-wide instance, so the callback must be removed or it would
        // keep capturing intents after this test.
        IntentMonitorRegistry.getInstance().removeIntentCallback(parcelled);
        jobs.stop();
    }

    /** Taps the dashboard tile with the given title and follows the screen it starts. */
    public static <T extends Activity> ActivityController<T> tapTile(HomeActivity home, String title, Class<T> expected) {
        final View tiles = home.findViewById(R.id.recyclerView_fragmentHome_navigation);
        layout(tiles);
        final View tile = find(tiles, title);
        assertNotNull("no tile " + title + " in " + texts(tiles), tile);
        View clickable = tile;
        // The view whose text matched need not be the clickable one, so this climbs the parents
        // until one has a click listener.
        while (!clickable.hasOnClickListeners()) {
            clickable = (View) clickable.getParent();
        }
        clickable.performClick();
        ActivationJobs.idle();
        return ActivationJobs.follow(home, expected);
    }




    public static void layout(View view) {
        // A RecyclerView binds no rows until it is measured and laid out. Exactly 1080 px wide and
        // up to 20000 px high lets it bind every row, so texts sees the whole list.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.AT_MOST));
        view.layout(0, 0, 1080, view.getMeasuredHeight());
    }

    public static List<String> shownList(Activity activity, int recyclerId) throws Exception {
        final RecyclerView list = activity.findViewById(recyclerId);
        // Waits until the adapter holds at least one item. Reading texts earlier would return an
        // empty list before the service's data arrives.
        ActivationJobs.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        layout(list);
        return texts(list);
    }

    @Test
    public void assignAndUnassignCarrierKeys() throws Exception {
        final ActivityController<TaskListActivity> controller =
                tapTile(home, home.getString(R.string.generic_task_list), TaskListActivity.class);
        final TaskListActivity tasks = controller.get();
        LoginJobs.runStartedServices(TaskListIntentService.class);
        List<String> shown = shownList(tasks, R.id.recyclerView_fragmentTasklist);
        assertTrue(shown.toString(), shown.contains("Front door"));
        assertTrue(shown.toString(), shown.contains("Server room"));
        assertTrue(shown.toString(), shown.contains("Carl"));

        // Select the unassigned Front door and assign it to Alice's key.
        final RecyclerView list = tasks.findViewById(R.id.recyclerView_fragmentTasklist);
        View row = find(list, "Front door");
        while (!row.hasOnClickListeners()) {
            row = (View) row.getParent();
        }
        row.performClick();
        ActivationJobs.idle();
        ActivationJobs.click(tasks, R.id.button_buttonbarPositiveNegative_positive);
        // Takes the started intent off the shadow's queue. The assign screen is built from the
        // parcelled lastSent instead.
        shadowOf(tasks).getNextStartedActivity();
        final TaskAssignActivity assign = Robolectric.buildActivity(TaskAssignActivity.class, lastSent).setup().get();
        ActivationJobs.idle();
        LoginJobs.runStartedServices(TaskListIntentService.class);
        shown = shownList(assign, R.id.recyclerView_fragmentTasklistAssign);
        assertTrue(shown.toString(), shown.contains("Alice"));
        View key = find(assign.findViewById(R.id.recyclerView_fragmentTasklistAssign), "Alice");
        while (!key.hasOnClickListeners()) {
            key = (View) key.getParent();
        }
        key.performClick();
        ActivationJobs.click(assign, R.id.button_buttonbarPositiveNegative_positive);
        // Runs the service that writes the assignment; only after that does the wizard finish with
        // RESULT_OK.
        LoginJobs.runStartedServices(TaskListIntentService.class);
        // The success dialog closes by itself and the wizard ends with OK.
        assertTrue(assign.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(assign).getResultCode());

        // Back in the task list, which reloads from the server.
        CylinderRepository.INSTANCE.clear();
        // Pausing and resuming runs the activity's onPause and onResume, the path on which it
        // starts the reload from the server.
        controller.pause().resume();
        LoginJobs.runStartedServices(TaskListIntentService.class);
        ActivationJobs.idle();
        shown = shownList(tasks, R.id.recyclerView_fragmentTasklist);
        // Texts are read in screen order: the group header, the key's holder and marking, then its
        // cylinder's name and marking. Index 5 is left unchecked, and subList(6, 12) takes the six
        // entries that follow it.
        assertEquals(Arrays.asList("Assigned", "Alice", "A-001", "Front door", "C-001"), shown.subList(0, 5));
        assertEquals(Arrays.asList("Unassign", "Unassign", "Carl", "A-002", "Server room", "C-002"), shown.subList(6, 12));

        // Alice's key gives back the Front door's task it was just given.
        View child = find(tasks.findViewById(R.id.recyclerView_fragmentTasklist), "Front door");
        // Climbs from the cylinder's name until the view whose subtree holds that row's unassign
        // button, so the button of Front door is pressed, not another one.
        while (child.findViewById(R.id.button_listItemTaskListAssignedChild) == null) {
            child = (View) child.getParent();
        }
        final View unassign = child.findViewById(R.id.button_listItemTaskListAssignedChild);
        assertTrue(unassign.isEnabled());
        unassign.performClick();
        ActivationJobs.idle();
        LoginJobs.runStartedServices(TaskListIntentService.class);
        // Clears the cache again so the state after the unassign write has to be loaded anew.
        CylinderRepository.INSTANCE.clear();
        LoginJobs.runStartedServices(TaskListIntentService.class);
        controller.pause().resume();
        LoginJobs.runStartedServices(TaskListIntentService.class);
        ActivationJobs.idle();
        shown = shownList(tasks, R.id.recyclerView_fragmentTasklist);
        // Front door is now under Unassigned at positions 0 to 2. Index 3 is skipped, and Carl's
        // group starts at 4 because Alice's group is gone.
        assertEquals(Arrays.asList("Unassigned", "Front door", "C-001"), shown.subList(0, 3));
        assertEquals(Arrays.asList("Assigned", "Carl", "A-002", "Server room", "C-002"), shown.subList(4, 9));
        assertTrue(shown.toString(), !shown.contains("Alice"));
    }
}
