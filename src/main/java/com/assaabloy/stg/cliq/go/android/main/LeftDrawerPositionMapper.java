/*
 * Static helper that turns a navigation drawer row position into the Activity class to start. It
 * uses the position constants from MenuDrawerListAdapter, so both classes must agree on which row
 * is which.
 */
package com.assaabloy.stg.cliq.go.android.main;

import android.app.Activity;

import com.assaabloy.stg.cliq.go.android.main.about.AboutActivity;
import com.assaabloy.stg.cliq.go.android.main.cylinders.main.CylinderActivity;
import com.assaabloy.stg.cliq.go.android.main.devicefinder.BleFindActivity;
import com.assaabloy.stg.cliq.go.android.main.home.HomeActivity;
import com.assaabloy.stg.cliq.go.android.main.keys.main.KeyActivity;
import com.assaabloy.stg.cliq.go.android.main.tasklist.TaskListActivity;

import java.util.Locale;

final class LeftDrawerPositionMapper {
    private LeftDrawerPositionMapper() {
        // Not intended to be instantiated.
    }

    /**
     * Each known constant maps to one activity. For example, position 2 (POSITION_CYLINDERS) gives
     * CylinderActivity. Any other value throws instead of returning null.
     */
    static Class<? extends Activity> getActivityToStart(int position) {
        final Class<? extends Activity> clz;
        switch (position) {
            case MenuDrawerListAdapter.POSITION_HOME: {
                clz = HomeActivity.class;
                break;
            }
            case MenuDrawerListAdapter.POSITION_KEYS: {
                clz = KeyActivity.class;
                break;
            }
            case MenuDrawerListAdapter.POSITION_CYLINDERS: {
                clz = CylinderActivity.class;
                break;
            }
            case MenuDrawerListAdapter.POSITION_TASK_LIST: {
                clz = TaskListActivity.class;
                break;
            }
            case MenuDrawerListAdapter.POSITION_DEVICES: {
                clz = BleFindActivity.class;
                break;
            }
            case MenuDrawerListAdapter.POSITION_ABOUT: {
                clz = AboutActivity.class;
                break;
            }
            default: {
                // Locale.ROOT keeps the number in the message the same whatever the device locale.
                throw new UnknownPositionInDrawerException(String.format(Locale.ROOT, "Unhandled position: %d", position));
            }
        }
        return clz;
    }

    /**
     * Unchecked, so callers need not declare or catch it.
     */
    static class UnknownPositionInDrawerException extends RuntimeException {
        UnknownPositionInDrawerException(String message) { super(message); }
    }
}
