package com.assaabloy.stg.cliq.go.android.main.keys;

import static com.assaabloy.stg.cliq.go.android.ActivationJobs.find;
import static com.assaabloy.stg.cliq.go.android.ActivationJobs.texts;
import static com.assaabloy.stg.cliq.go.android.main.keys.KeyJobs.follow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.assaabloy.stg.cliq.go.android.R;
import com.assaabloy.stg.cliq.go.android.backend.administration.CwmConnectionFactory;
import com.assaabloy.stg.cliq.go.android.domain.KeyDto;
import com.assaabloy.stg.cliq.go.android.main.cylinders.services.CylindersIntentService;
import com.assaabloy.stg.cliq.go.android.main.home.HomeActivity;
import com.assaabloy.stg.cliq.go.android.main.keys.services.KeysIntentService;
import com.assaabloy.stg.cliq.go.android.main.login.LoginJobs;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Shared by the key wizard tests: the dashboard reached through
 * LoginJobs, its tiles tapped, the wizard's screens driven by tapping rows and the Next button, and
 * the server's record of a key read back through the app's own administration connection.
 */
public final class KeyWizardJobs {

    public static final String ALICE_KEY = "a1000000-0000-4000-8000-000000000001";
    public static final String STOCK_KEY = "a1000000-0000-4000-8000-000000000004";
    public static final String SECOND_STOCK_KEY = "a1000000-0000-4000-8000-000000000005";
    public static final String BLOCKED_KEY = "a1000000-0000-4000-8000-000000000006";

    private KeyWizardJobs() {
    }

    /** Logs in to the dashboard and lets it load keys and cylinders from the server. */
    public static HomeActivity dashboard() throws Exception {
        final HomeActivity home = LoginJobs.logInToDashboard(LoginJobs.PASSWORD).get();
        LoginJobs.runStartedServices(CylindersIntentService.class, KeysIntentService.class);
        return home;
    }

    /** Taps the dashboard tile with the given title and shows the screen it starts. */
    public static <T extends Activity> T tapTile(HomeActivity home, int title, Class<T> expected) {
        return tapTile(home, home.getString(title), expected);
    }

    /** Taps the dashboard tile that shows the text and shows the screen it starts. */
    public static <T extends Activity> T tapTile(HomeActivity home, String text, Class<T> expected) {
        tapRow(home.findViewById(R.id.recyclerView_fragmentHome_navigation), text);
        return follow(home, expected);
    }

    /** Taps the row of the list (under root) that shows the text. */
    public static void tapRow(View root, String text) {
        final View found = find(root, text);
        assertNotNull("no row shows \"" + text + "\": " + texts(root), found);
        View row = found;
        while (!(row.getParent() instanceof RecyclerView)) {
            row = (View) row.getParent();
        }
        row.performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Taps the view (under root) that shows the text, or the nearest clickable parent of it. */
    public static void tapText(View root, String text) {
        View view = find(root, text);
        assertNotNull("nothing shows \"" + text + "\": " + texts(root), view);
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Taps the wizard's Next (positive) button, as the user does (it ignores taps in quick succession). */
    public static void next(Activity wizard) {
        final View button = wizard.findViewById(R.id.button_buttonbarPositiveNegative_positive);
        pause();
        button.performClick();
        ShadowLooper.idleMainLooper();
    }

    public static void pause() {
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        try {
            Thread.sleep(300);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Stores the key on the server (through the app's connection), as another administrator would. */
    public static void serverUpdate(KeyDto key) throws Exception {
        final Exception[] failure = new Exception[1];
        final Thread thread = new Thread(() -> {
            try {
                CwmConnectionFactory.create().updateKey(key);
            } catch (Exception e) {
                failure[0] = e;
            }
        });
        thread.start();
        thread.join();
        if (failure[0] != null) {
            throw failure[0];
        }
    }

    /** The key as the server holds it now (through the app's connection with the session). */
    public static KeyDto serverKey(String uuid) throws Exception {
        final KeyDto[] key = new KeyDto[1];
        final Exception[] failure = new Exception[1];
        final Thread thread = new Thread(() -> {
            try {
                key[0] = CwmConnectionFactory.create().getKey(uuid);
            } catch (Exception e) {
                failure[0] = e;
            }
        });
        thread.start();
        thread.join();
        if (failure[0] != null) {
            throw failure[0];
        }
        return key[0];
    }

    /**
     * Runs the IntentService for the intent on a worker thread of its own, as Android does, while
     * the main thread waits; then lets the main thread deliver what the service posted and returns
     * the result the wizard's progress dialog shows (before its fade-out closes it).
     */
    public static String runServiceAndReadResult(androidx.fragment.app.FragmentActivity screen, Intent intent)
            throws Exception {
        final Class<? extends android.app.IntentService> cls =
                Class.forName(intent.getComponent().getClassName()).asSubclass(android.app.IntentService.class);
        final android.app.IntentService service = Robolectric.buildIntentService(cls, intent).create().get();
        final java.lang.reflect.Method onHandleIntent =
                android.app.IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        final Throwable[] failure = new Throwable[1];
        final Thread worker = new Thread(() -> {
            try {
                onHandleIntent.invoke(service, intent);
            } catch (java.lang.reflect.InvocationTargetException e) {
                failure[0] = e.getCause();
            } catch (ReflectiveOperationException e) {
                failure[0] = e;
            }
        });
        worker.start();
        worker.join(TimeUnit.SECONDS.toMillis(60));
        service.onDestroy();
        if (failure[0] != null) {
            throw new AssertionError(cls.getSimpleName() + " failed on " + intent, failure[0]);
        }
        String text = null;
        for (int i = 0; i < 5 && text == null; i++) {
            shadowOf(android.os.Looper.getMainLooper()).runOneTask();
            text = LoginJobs.progressDialogText(screen);
        }
        return text;
    }


}
