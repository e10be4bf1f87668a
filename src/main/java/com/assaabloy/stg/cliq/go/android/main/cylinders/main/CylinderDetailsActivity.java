/*
 * Hosts a CylinderDetailsFragment. It copies the cylinder uuid from the intent extra
 * "CylinderDetailsFragment.ARG_UUID_INDEX" into a fragment argument with the same key, and gives
 * the action bar a title and an Up button.
 */
package com.assaabloy.stg.cliq.go.android.main.cylinders.main;

import androidx.appcompat.app.ActionBar;
import android.os.Bundle;

import com.assaabloy.stg.cliq.go.android.R;
import com.assaabloy.stg.cliq.go.android.main.BaseActivity;
import com.assaabloy.stg.cliq.go.android.main.cylinders.details.CylinderDetailsFragment;

public class CylinderDetailsActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cylinder_details);

        setupActionBar();

        // After recreation the fragment manager restores the fragment it already holds, so adding
        // it again here would stack a second copy.
        if (savedInstanceState == null) {
            Bundle arguments = new Bundle();
            arguments.putString("CylinderDetailsFragment.ARG_UUID_INDEX", getIntent().getStringExtra("CylinderDetailsFragment.ARG_UUID_INDEX"));
            CylinderDetailsFragment fragment = new CylinderDetailsFragment();
            fragment.setArguments(arguments);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container_cylinder_fragment_details, fragment, "CylinderDetailsFragment")
                    .commit();
        }
    }

    protected boolean showHamburgerIcon() {
        return false;
    }

    private void setupActionBar() {
        // This uses the support action bar, unlike CylinderActivity, which uses the platform one.
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(getString(R.string.cylinder_details_header));
        actionBar.setDisplayHomeAsUpEnabled(true);
    }
}
