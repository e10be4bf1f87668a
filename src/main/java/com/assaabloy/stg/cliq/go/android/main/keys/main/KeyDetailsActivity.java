/*
 * Shows one key's details by adding a KeyDetailsFragment to this activity. The fragment gets the
 * key UUID copied from the launching intent under ARG_UUID.
 */
package com.assaabloy.stg.cliq.go.android.main.keys.main;

import android.os.Bundle;

import com.assaabloy.stg.cliq.android.common.util.log.Logger;
import com.assaabloy.stg.cliq.go.android.R;
import com.assaabloy.stg.cliq.go.android.main.BaseActivity;
import com.assaabloy.stg.cliq.go.android.main.keys.details.KeyDetailsFragment;

public class KeyDetailsActivity extends BaseActivity
{
	public static final String TAG = "KeyDetailsActivity";
	/**
	 * Yields the canonical class name followed by ".ARG_UUID"; the same name is used for the
	 * intent extra and the fragment argument.
	 */
	public static final String ARG_UUID = String.format("%s.ARG_UUID", KeyDetailsActivity.class.getCanonicalName());
	private final Logger logger = new Logger(this, TAG);

	@Override protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		logger.debug(String.format("onCreate(savedInstanceState=[%s])", savedInstanceState));

		setContentView(R.layout.activity_key_details);

		// Added only on first creation; after recreation the fragment manager restores the
		// fragment, so adding it again would make a second copy.
		if (savedInstanceState == null)
		{

			final Bundle arguments = new Bundle();
			// If the intent lacks the extra, a null UUID is passed to the fragment.
			arguments.putString(KeyDetailsActivity.ARG_UUID, getIntent().getStringExtra(KeyDetailsActivity.ARG_UUID));

			final KeyDetailsFragment detailsFragment = new KeyDetailsFragment();
			detailsFragment.setArguments(arguments);
			getSupportFragmentManager()
					.beginTransaction()
					.add(R.id.container_key_fragment_details, detailsFragment, "KeyDetailsFragment")
					.commit();
		}

	}

	protected boolean showHamburgerIcon()
	{
		logger.verbose("showHamburgerIcon()");
		return false;
	}

}
