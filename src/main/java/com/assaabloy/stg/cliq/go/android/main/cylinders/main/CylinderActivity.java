/*
 * Shows the cylinder list fragment under an action bar whose list-navigation spinner offers the
 * strings in cylinders_filter_values. Picking an entry passes its position to
 * CylinderFragment.updateFilter. Clicking a cylinder starts CylinderDetailsActivity with the
 * cylinder's uuid as an extra, and Up returns to HomeActivity.
 */
package com.assaabloy.stg.cliq.go.android.main.cylinders.main;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ArrayAdapter;

import com.assaabloy.stg.cliq.go.android.R;
import com.assaabloy.stg.cliq.go.android.domain.CylinderDto;
import com.assaabloy.stg.cliq.go.android.main.BaseActivity;
import com.assaabloy.stg.cliq.go.android.main.home.HomeActivity;

public class CylinderActivity extends BaseActivity implements CylinderFragment.OnCylinderClickedListener, ActionBar.OnNavigationListener {
    private CylinderFragment cylinderFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cylinder);

        // The fragment must be declared in activity_cylinder, since onNavigationItemSelected calls
        // it through this field.
        cylinderFragment = (CylinderFragment) getFragmentManager().findFragmentById(R.id.fragment_cylinder_list);

        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(this,
                R.layout.actionbar_spinner,
                android.R.id.text1,
                getResources().getStringArray(R.array.cylinders_filter_values));

        spinnerArrayAdapter.setDropDownViewResource(R.layout.actionbar_spinner_drowpdown);

        ActionBar actionBar = getActionBar();

        // Without an action bar the spinner is never set up, so the filter stays as the fragment
        // starts it.
        if (actionBar != null) {
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
            actionBar.setListNavigationCallbacks(spinnerArrayAdapter, this);
            actionBar.setTitle(getString(R.string.generic_cylinders));
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    protected boolean showHamburgerIcon() {
        return false;
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        if( item.getItemId() == android.R.id.home ) {
            Intent upIntent = new Intent( this, HomeActivity.class );
            // navigateUpTo finishes this activity and returns to HomeActivity instead of just
            // popping the back stack.
            navigateUpTo( upIntent );
            return true;
        } else
            return super.onOptionsItemSelected( item );
    }

    @Override
	public void onCylinderClicked(CylinderDto cylinder) {
        replaceCylinderDetailsFragment(cylinder);
    }

	private void replaceCylinderDetailsFragment(final CylinderDto cylinder) {
        Intent intent = new Intent(this, CylinderDetailsActivity.class);
        // CylinderDetailsActivity reads this exact extra key, so the two strings must match.
        intent.putExtra("CylinderDetailsFragment.ARG_UUID_INDEX", cylinder.getUuid());
        startActivity(intent);
	}

	@Override
	public boolean onNavigationItemSelected(int itemPosition, long itemId) {
        // The spinner position is passed on unchanged, so the order of cylinders_filter_values
        // must match what updateFilter expects.
        cylinderFragment.updateFilter(itemPosition);
        return true;
	}
}
