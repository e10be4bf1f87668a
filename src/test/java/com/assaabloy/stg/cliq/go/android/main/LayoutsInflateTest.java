package com.assaabloy.stg.cliq.go.android.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;

import com.assaabloy.stg.cliq.go.android.R;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Every layout and menu of the app's own res/ (the R.layout and R.menu names that have a file in
 * src/main/res; the libraries' share the generated R) inflates with the app's theme, in an AppCompat
 * activity, so AppCompat and Material views find their theme attributes.
 */
@RunWith(RobolectricTestRunner.class)
public class LayoutsInflateTest {

    private static final File RES = new File("src/main/res");

    /**
     * The layouts of the left-out list screens (README): only CylinderActivity and KeyActivity, out of the
     * build, set them; their {@code <fragment>} tags need a host implementing
     * CylinderFragment.OnCylinderClickedListener, and KeyFragment, which is out of the build too.
     */
    private static final Set<String> LEFT_OUT = Set.of("activity_cylinder", "activity_key");

    @Test
    public void everyLayoutAndMenuOfTheAppInflates() throws Exception {
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        AppCompatActivity activity = controller.get();
        activity.setTheme(R.style.AppTheme);
        controller.setup();
        List<String> failures = new ArrayList<>();

        List<Field> layouts = ownResources(R.layout.class, "layout");
        LayoutInflater inflater = activity.getLayoutInflater();
        for (Field field : layouts) {
            if (LEFT_OUT.contains(field.getName())) {
                continue;
            }
            try {
                // attached, as a <merge> layout must be
                FrameLayout parent = new FrameLayout(activity);
                inflater.inflate(field.getInt(null), parent, true);
                if (parent.getChildCount() == 0) {
                    failures.add("layout/" + field.getName() + ": no view");
                }
            } catch (Exception | Error e) {
                failures.add("layout/" + field.getName() + ": " + trace(e));
            }
        }

        List<Field> menus = ownResources(R.menu.class, "menu");
        for (Field field : menus) {
            try {
                PopupMenu popup = new PopupMenu(activity, new View(activity));
                activity.getMenuInflater().inflate(field.getInt(null), popup.getMenu());
                assertTrue("menu/" + field.getName() + " is empty", popup.getMenu().size() > 0);
            } catch (Exception | Error e) {
                failures.add("menu/" + field.getName() + ": " + trace(e));
            }
        }

        assertTrue("no layouts found", layouts.size() > 100);
        assertEquals(10, menus.size());
        assertEquals("", String.join("\n", failures));
    }

    private static List<Field> ownResources(Class<?> type, String folder) {
        List<Field> own = new ArrayList<>();
        for (Field field : type.getFields()) {
            if (new File(new File(RES, folder), field.getName() + ".xml").isFile()) {
                own.add(field);
            }
        }
        return own;
    }

    private static String trace(Throwable e) {
        StringWriter out = new StringWriter();
        e.printStackTrace(new PrintWriter(out));
        return out.toString();
    }
}
