package com.assaabloy.stg.cliq.go.android.main;

import static com.assaabloy.stg.cliq.go.android.ActivationJobs.find;
import static com.assaabloy.stg.cliq.go.android.ActivationJobs.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.assaabloy.stg.cliq.go.android.R;
import com.assaabloy.stg.cliq.go.android.main.cylinders.services.CylindersIntentService;
import com.assaabloy.stg.cliq.go.android.main.home.HomeActivity;
import com.assaabloy.stg.cliq.go.android.main.keys.services.KeysIntentService;
import com.assaabloy.stg.cliq.go.android.main.login.LoginJobs;

import com.google.gson.JsonObject;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import standin.StandIn;

/**
 * Shared by the cylinder and key editing tests: Alice (system
 * STANDINA) logged in to the dashboard with keys and cylinders loaded, screens followed as the app
 * starts them, and the stand-in administration server's stored keys and cylinders read back.
 */
public final class CylinderKeyEditJobs {

    public final LoginJobs login;
    public final HomeActivity home;
    private final List<ActivityController<?>> opened = new ArrayList<>();

    private CylinderKeyEditJobs(Path stateDir) throws Exception {
        login = LoginJobs.start(stateDir);
        login.activate(LoginJobs.ALICE, LoginJobs.PASSWORD);
        home = LoginJobs.logInToDashboard(LoginJobs.PASSWORD).get();
        LoginJobs.runStartedServices(CylindersIntentService.class, KeysIntentService.class);
    }

    /** Alice on her dashboard, keys and cylinders loaded from the stand-in. */
    public static CylinderKeyEditJobs onDashboard(Path stateDir) throws Exception {
        return new CylinderKeyEditJobs(stateDir);
    }

    public void stop() {
        for (int i = opened.size() - 1; i >= 0; i--) {
            final ActivityController<?> controller = opened.get(i);
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        opened.clear();
        login.stop();
    }

    /** Follows the activity the screen started (of the expected class) and shows it. */
    public <T extends Activity> ActivityController<T> follow(Activity from, Class<T> expected) {
        final Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(from.getClass().getSimpleName() + " started no activity", intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        final ActivityController<T> controller = Robolectric.buildActivity(expected, intent).setup();
        opened.add(controller);
        ShadowLooper.idleMainLooper();
        return controller;
    }

    /** Opens the cylinder list from the dashboard tile and the named cylinder's details from it. */
    public com.assaabloy.stg.cliq.go.android.main.cylinders.details.CylinderDetailsActivity openCylinder(String text)
            throws Exception {
        tapText(home.findViewById(R.id.recyclerView_fragmentHome_navigation), "3 cylinders");
        final Activity list = follow(home, com.assaabloy.stg.cliq.go.android.main.cylinders.main.CylinderListActivity.class).get();
        LoginJobs.runStartedServices(CylindersIntentService.class);
        final View rows = list.findViewById(R.id.recyclerView_fragmentCylinderList);
        idleUntil("the cylinder list", () -> find(rows, text) != null);
        tapText(rows, text);
        return follow(list, com.assaabloy.stg.cliq.go.android.main.cylinders.details.CylinderDetailsActivity.class).get();
    }

    /** Opens the key list from the dashboard tile and the named key's details from it. */
    public com.assaabloy.stg.cliq.go.android.main.keys.details.KeyDetailsActivity openKey(String text) throws Exception {
        tapText(home.findViewById(R.id.recyclerView_fragmentHome_navigation), "6 keys");
        final Activity list = follow(home, com.assaabloy.stg.cliq.go.android.main.keys.main.KeyListActivity.class).get();
        LoginJobs.runStartedServices(KeysIntentService.class);
        idleUntil("the key list", () -> find(list.getWindow().getDecorView(), text) != null);
        tapText(list.getWindow().getDecorView(), text);
        return follow(list, com.assaabloy.stg.cliq.go.android.main.keys.details.KeyDetailsActivity.class).get();
    }

    /** Idles the main looper (work posted from other threads included) until the condition holds. */
    public static void idleUntil(String what, BooleanSupplier condition) throws InterruptedException {
        final long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        ShadowLooper.idleMainLooper();
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.nanoTime() < end);
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
    }

    /** Taps the list row (or view) that shows the text. */
    public static void tapText(View root, String text) {
        View view = find(root, text);
        assertNotNull("no view shows \"" + text + "\" in " + texts(root), view);
        while (!view.isClickable() && !(view.getParent() instanceof RecyclerView) && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        assertTrue(view.performClick());
        ShadowLooper.idleMainLooper();
    }




    /** Presses Back on the edit screen; true when it asks before dropping the changes (the question is then declined). */
    public static boolean backAsks(FragmentActivity screen) {
        screen.onBackPressed();
        ShadowLooper.idleMainLooper();
        final DialogFragment question = (DialogFragment)
                screen.getSupportFragmentManager().findFragmentByTag("CancelDialogFragment");
        if (question == null || screen.isFinishing()) {
            return false;
        }
        question.dismiss();
        ShadowLooper.idleMainLooper();
        return true;
    }

    /** The key or cylinder ("keys" / "cylinders") as the stand-in administration server stores it now. */
    @SuppressWarnings("unchecked")
    public JsonObject stored(String kind, String uuid) throws ReflectiveOperationException {
        final Object server = field(login.standIn, "administrationServer");
        for (final Object system : ((Map<?, ?>) field(field(server, "data"), "systemsById")).values()) {
            final JsonObject found = ((Map<String, JsonObject>) field(system, kind)).get(uuid);
            if (found != null) {
                return found;
            }
        }
        throw new AssertionError("the stand-in holds no " + kind + " " + uuid);
    }

    /** The stored key or cylinder as JSON text. */
    public String storedText(String kind, String uuid) throws ReflectiveOperationException {
        return stored(kind, uuid).toString();
    }

    private static Object field(Object owner, String name) throws ReflectiveOperationException {
        final Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
