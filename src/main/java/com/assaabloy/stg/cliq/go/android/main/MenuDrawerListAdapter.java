/*
 * Adapter for the navigation drawer list. Its rows come from the navigation_menu_options string
 * array, and each row gets an icon chosen by position. The POSITION_ constants must match the
 * order of that array and the cases in LeftDrawerPositionMapper.
 */
package com.assaabloy.stg.cliq.go.android.main;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.assaabloy.stg.cliq.go.android.R;

public class MenuDrawerListAdapter extends ArrayAdapter<String> {
    /**
     * Row indexes into the string array. Changing the array order without changing these gives
     * wrong icons and starts the wrong activities.
     */
    static final int POSITION_HOME = 0;
    static final int POSITION_KEYS = 1;
    static final int POSITION_CYLINDERS = 2;
    static final int POSITION_TASK_LIST = 3;
    static final int POSITION_DEVICES = 4;
    static final int POSITION_ABOUT = 5;

    MenuDrawerListAdapter(Activity activity) {
        super(activity, R.layout.drawer_list_item, activity.getResources().getStringArray(R.array.navigation_menu_options));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // ArrayAdapter reuses convertView, so the row may still carry the drawable from an earlier
        // position.
        TextView view = (TextView) super.getView(position, convertView, parent);
        int drawableResource;
        switch (position) {
            // A position with no icon clears all compound drawables, so a reused row does not keep
            // another row's icon.
            default: {
                view.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                return view;
            }
            case POSITION_HOME: {
                drawableResource = R.drawable.ic_menu_home;
                break;
            }
            case POSITION_KEYS: {
                drawableResource = R.drawable.ic_menu_keys;
                break;
            }
            case POSITION_CYLINDERS: {
                drawableResource = R.drawable.ic_menu_cylinders;
                break;
            }
            case POSITION_TASK_LIST: {
                drawableResource = R.drawable.ic_menu_task_list;
                break;
            }
            case POSITION_DEVICES: {
                drawableResource = R.drawable.ic_menu_pds;
                break;
            }
            case POSITION_ABOUT: {
                drawableResource = R.drawable.ic_menu_about;
                break;
            }
        }
        // The relative form puts the icon at the start edge: the left in left-to-right layouts and
        // the right in right-to-left ones.
        view.setCompoundDrawablesRelativeWithIntrinsicBounds(drawableResource, 0, 0, 0);
        return view;
    }
}
