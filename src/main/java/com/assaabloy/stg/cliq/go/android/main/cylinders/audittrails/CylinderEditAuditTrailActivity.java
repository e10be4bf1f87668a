/*
 * Hosts one cylinder's audit trail screen. It reads the cylinder UUID from the launch intent,
 * titles the action bar with the up arrow on, and on a first start only adds a
 * CylinderEditAuditTrailFragment built from that UUID. The up arrow returns to the parent activity
 * through NavUtils.
 */
package com.assaabloy.stg.cliq.go.android.main.cylinders.audittrails;

import androidx.appcompat.app.ActionBar;
import android.os.Bundle;
import androidx.core.app.NavUtils;
import android.view.MenuItem;

import com.assaabloy.stg.cliq.android.common.util.log.Logger;
import com.assaabloy.stg.cliq.go.android.R;
import com.assaabloy.stg.cliq.go.android.main.BaseActivity;

/** Activity holding the {@link CylinderEditAuditTrailFragment}
 */
public class CylinderEditAuditTrailActivity extends BaseActivity {

    public static final String TAG = "CylinderEditAuditTrailActivity";
    /**
     * Callers put the cylinder UUID under this key. If it is absent, getStringExtra gives null,
     * which the fragment receives as is.
     */
    public static final String ARG_CYLINDER_UUID = TAG + ".ARG_CYLINDER_UUID";

    private final Logger logger = new Logger(this, TAG);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String cylinderUuid = getIntent().getStringExtra(ARG_CYLINDER_UUID);

        setupActionBar();
        super.setContentView(R.layout.activity_cylinder_audit_trails);

        // On re-creation the fragment manager restores the fragment already added, so adding only
        // on a fresh start avoids two stacked copies.
        if (savedInstanceState == null) {

            getSupportFragmentManager()
                    .beginTransaction()
                    .add(
                            R.id.cylinder_audit_trails_activity_fragment_container,
                            CylinderEditAuditTrailFragment.newInstance(cylinderUuid),
                            "CylinderEditAuditTrailFragment")
                    .commit();

        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        logger.debug(String.format("onOptionsItemSelected(item=[%s])", item));

        // True marks the home item handled; other items take the base class answer.
        boolean returnValue = true;

        if (android.R.id.home == item.getItemId()) {
            navigateUpFromSameTask();
        } else {
            returnValue = super.onOptionsItemSelected(item);
        }

        return returnValue;
    }

    void navigateUpFromSameTask() {
        NavUtils.navigateUpFromSameTask(this);
    }

    protected boolean showHamburgerIcon() {
        return false;
    }

    private void setupActionBar() {
        final ActionBar actionBar = getSupportActionBar();

        actionBar.setTitle(getString(R.string.generic_audit_trail));
        actionBar.setDisplayHomeAsUpEnabled(true);
    }
}
