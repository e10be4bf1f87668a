package com.assaabloy.stg.cliq.go.android.main.keys;

import static com.assaabloy.stg.cliq.go.android.ActivationJobs.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.assaabloy.stg.cliq.go.android.R;
import com.assaabloy.stg.cliq.go.android.main.ProgressDialogFragment;
import com.assaabloy.stg.cliq.go.android.main.cylinders.services.CylindersIntentService;
import com.assaabloy.stg.cliq.go.android.main.home.HomeActivity;
import com.assaabloy.stg.cliq.go.android.main.keys.details.KeyDetailsActivity;
import com.assaabloy.stg.cliq.go.android.main.keys.main.KeyListActivity;
import com.assaabloy.stg.cliq.go.android.main.keys.services.KeysIntentService;
import com.assaabloy.stg.cliq.go.android.main.login.LoginJobs;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Shared by the key tests: from the dashboard into the key list
 * and a key's details, as the user taps through them.
 */
public final class KeyJobs {

    private static final List<ActivityController<?>> OPENED = new ArrayList<>();

    private KeyJobs() {
    }

    /** Logs in (account already activated) and opens the key list from the dashboard's keys tile. */
    public static KeyListActivity openKeyList() throws Exception {
        return openKeyList(LoginJobs.logInToDashboard(LoginJobs.PASSWORD).get());
    }

    /** Opens the key list from the keys tile of the dashboard just shown. */
    public static KeyListActivity openKeyList(HomeActivity home) throws Exception {
        LoginJobs.runStartedServices(CylindersIntentService.class, KeysIntentService.class);
        final View tile = rowWithText(home.findViewById(R.id.recyclerView_fragmentHome_navigation), "6 keys");
        tile.performClick();
        final KeyListActivity list = follow(home, KeyListActivity.class);
        LoginJobs.runStartedServices(KeysIntentService.class);
        return list;
    }

    /** Opens the details of the key whose row shows the title, from the key list. */
    public static KeyDetailsActivity openDetails(KeyListActivity list, String title) {
        rowWithText(list.findViewById(R.id.recyclerView_fragmentKeyList), title).performClick();
        final KeyDetailsActivity details = follow(list, KeyDetailsActivity.class);
        waitForText(details, R.id.textView_fragmentKeyDetailsHeader_name);
        return details;
    }

    /** Waits (the screen loads on a worker) until the text view shows some text; returns it. */
    public static String waitForText(Activity activity, int id) {
        final long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(20);
        while (true) {
            ShadowLooper.idleMainLooper();
            final TextView view = activity.findViewById(id);
            if (view != null && view.getText().length() > 0) {
                return view.getText().toString();
            }
            if (System.nanoTime() > end) {
                throw new AssertionError("nothing shown in " + activity.getResources().getResourceEntryName(id));
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Results (the text under the header) the screen's progress dialog showed. The dialog fades
     * its result out and closes by itself (Robolectric runs the fade at once), so each result is
     * read as the dialog's view goes.
     */
    public static List<String> watchProgressResults(FragmentActivity activity) {
        final List<String> results = new ArrayList<>();
        activity.getSupportFragmentManager().registerFragmentLifecycleCallbacks(
                new FragmentManager.FragmentLifecycleCallbacks() {
                    @Override
                    public void onFragmentViewDestroyed(FragmentManager fm, Fragment f) {
                        if (f instanceof ProgressDialogFragment) {
                            final View result = f.requireView().findViewById(R.id.relativeLayout_dialogProgress_resultContainer);
                            if (result.getVisibility() == View.VISIBLE) {
                                results.add(((TextView) f.requireView().findViewById(R.id.textView_dialogProgress_text))
                                        .getText().toString());
                            }
                        }
                    }
                }, false);
        return results;
    }

    /** Follows the activity the screen started and shows it. */
    public static <T extends Activity> T follow(Activity from, Class<T> cls) {
        final Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(from.getClass().getSimpleName() + " started no activity", intent);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        final ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        OPENED.add(controller);
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    /** Closes the screens opened here (their listeners leave the event bus). */
    public static void closeScreens() {
        for (final ActivityController<?> controller : OPENED) {
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        OPENED.clear();
        ShadowLooper.idleMainLooper();
    }

    /** The row of the list (a direct child of the RecyclerView) showing the text. */
    public static View rowWithText(RecyclerView list, String text) {
        layout(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + text + " in " + texts(list));
    }

    /** The titles of the key rows shown in the list. */
    public static List<String> keyTitles(RecyclerView list) {
        layout(list);
        final List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            final TextView title = list.getChildAt(i).findViewById(R.id.textView_listItemKeyItem_title);
            if (title != null) {
                titles.add(title.getText().toString());
            }
        }
        return titles;
    }

    private static void layout(RecyclerView list) {
        ShadowLooper.idleMainLooper();
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
    }



}
