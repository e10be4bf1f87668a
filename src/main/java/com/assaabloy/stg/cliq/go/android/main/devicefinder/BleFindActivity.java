/*
 * Screen that shows the BLE device list. Each time the activity resumes, a fresh BleFindFragment
 * replaces whatever the list container holds. The options menu offers a HelpDialog and Up
 * navigation to HomeActivity; all other items go to the superclass.
 */
package com.assaabloy.stg.cliq.go.android.main.devicefinder;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.assaabloy.stg.cliq.go.android.R;
import com.assaabloy.stg.cliq.go.android.main.BaseActivity;
import com.assaabloy.stg.cliq.go.android.main.home.HomeActivity;

/**
 * The Class BleFindActivity.
 */
public class BleFindActivity extends BaseActivity {

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_ble_pds);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        inflate(getMenuInflater(), menu, R.menu.menu_find_ble_pds);
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Because this runs on every onResume, the fragment and its state are rebuilt whenever the
        // activity returns to the foreground, not just on first creation.
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.replace(R.id.fragment_device_list, new BleFindFragment(), BleFindFragment.TAG);
        ft.commit();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Starts as true and is overwritten only when the superclass handles an unmatched item.
        boolean handled = true;
        int id = item.getItemId();

        if (R.id.action_help == id) {
            HelpDialog helpDialog = new HelpDialog();
            helpDialog.show(getFragmentManager(), HelpDialog.TAG);
        } else if (id == android.R.id.home) {
            // Goes up to HomeActivity explicitly rather than through a parent declared elsewhere.
            navigateUpTo(new Intent(this, HomeActivity.class));
        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    protected boolean showHamburgerIcon() {
        return false;
    }

    /**
     * Only forwards to MenuInflater.inflate, filling the given menu from the resource.
     */
    private static void inflate(
            final MenuInflater menuInflater, final Menu menu,
            final int resId
    ) {
        menuInflater.inflate(resId, menu);
    }
}
