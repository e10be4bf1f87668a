/*
 * Shows the key list fragment with a filter spinner in the action bar, and opens each chosen key
 * in a separate details activity. On a fresh start the UUID in the launching intent is looked up
 * in the repository during onCreate; after recreation the UUID comes from the saved bundle
 * instead. The key found is held in keyDto. onResume then starts the details activity for it and
 * clears the field. Spinner picks go to the list fragment's filter, and back stack changes refresh
 * the options menu while the activity is resumed.
 */
package com.assaabloy.stg.cliq.go.android.main.keys.main;

import android.app.ActionBar;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ArrayAdapter;

import com.assaabloy.stg.cliq.android.common.util.log.Logger;
import com.assaabloy.stg.cliq.go.android.R;
import com.assaabloy.stg.cliq.go.android.dataprovider.KeyRepositoryFactory;
import com.assaabloy.stg.cliq.go.android.dataprovider.Repository;
import com.assaabloy.stg.cliq.go.android.domain.KeyDto;
import com.assaabloy.stg.cliq.go.android.main.BaseActivity;
import com.assaabloy.stg.cliq.go.android.main.home.HomeActivity;

import java.util.Locale;

public class KeyActivity extends BaseActivity implements KeyFragment.OnKeyClickedListener, ActionBar.OnNavigationListener, FragmentManager.OnBackStackChangedListener
{
	public static final String TAG = "KeyActivity";
	/**
	 * Bundle key under which a pending key's UUID survives recreation.
	 */
	private static final String KEY_UUID = "KEY_UUID";
	private final Logger logger = new Logger(this, TAG);

	private KeyFragment keyFragment;
	/**
	 * The key whose details are still to be opened; it is set in onCreate and cleared in onResume
	 * or onSaveInstanceState, and is null when nothing is pending.
	 */
	private KeyDto keyDto;
	private Repository<KeyDto> repository;

	@Override public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		logger.debug(String.format("onCreate(savedInstanceState=[%s])", savedInstanceState));

		setContentView(R.layout.activity_key);

		// The fragment is looked up in the inflated layout, so setContentView must run before
		// this.
		keyFragment = getKeyFragment();
		setupActionBar();


		if (savedInstanceState == null)
		{
			// Only a fresh start reads the intent extra; a recreated activity uses the saved
			// bundle instead, so the same intent does not open the details again.
			final String requestedUuid = getIntent().getStringExtra(KeyDetailsActivity.ARG_UUID);
			if (requestedUuid != null)
			{
				final KeyDto dto = getKeyRepository().get(requestedUuid);
				keyDto = dto;
			}

		}

		// After recreation, a key saved in onSaveInstanceState before its details opened is
		// reloaded, so they open on resume.
		if (savedInstanceState != null)
		{
			if (savedInstanceState.getString(KEY_UUID) != null)
			{
				final KeyDto dto = getKeyRepository().get(savedInstanceState.getString(KEY_UUID));
				keyDto = dto;
			}

		}

	}

	@Override protected void onResume()
	{
		super.onResume();
		logger.debug("onResume()");

		// Registered here and removed in onPause, so back stack callbacks arrive only while the
		// activity is resumed.
		getFragmentManager().addOnBackStackChangedListener(this);
		if (keyDto != null)
		{
			final Intent intent = new Intent(this, KeyDetailsActivity.class);
			intent.putExtra(KeyDetailsActivity.ARG_UUID, keyDto.getUuid());
			startActivity(intent);
			// Cleared so each pending key opens its details only once.
			keyDto = null;
			// Pops every entry down to and including the one named "init"; if no entry has that
			// name, nothing is popped.
			getFragmentManager().popBackStack("init", FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}

	}

	@Override public boolean onOptionsItemSelected(final MenuItem menuItem)
	{
		logger.debug(String.format("onOptionsItemSelected(item=[%s])", menuItem));
		boolean result;
		Intent intent;

		switch (menuItem.getItemId())
		{
			case android.R.id.home:
				intent = new Intent(this, HomeActivity.class);
				// Returns to HomeActivity as the up target, finishing this activity.
				navigateUpTo(intent);
				result = true;
				break;

			default:
				result = super.onOptionsItemSelected(menuItem);
				break;
		}

		return result;
	}

	@Override protected void onPause()
	{
		logger.debug("onPause()");
		getFragmentManager().removeOnBackStackChangedListener(this);
		super.onPause();

	}

	@Override protected void onSaveInstanceState(final Bundle outState)
	{
		logger.debug(String.format("onSaveInstanceState(outState=[%s])", outState));
		if (keyDto != null)
		{
			outState.putString(KEY_UUID, keyDto.getUuid());
			// Cleared so the pending key is carried only by the bundle, which onCreate reads back
			// after recreation.
			keyDto = null;
		}

		super.onSaveInstanceState(outState);
	}

	protected boolean showHamburgerIcon()
	{
		logger.verbose("showHamburgerIcon()");
		return false;
	}

	@Override public void onKeyClicked(final KeyDto item)
	{
		logger.debug(String.format("onKeyClicked(key=[%s])", item));
		replaceKeyDetailsFragment(item);
	}

	@Override public boolean onNavigationItemSelected(int position, long itemId)
	{
		logger.debug(String.format(Locale.ROOT, "onNavigationItemSelected(position=[%d], itemId=[%d])", position, itemId));
		// The position is the index of the chosen entry in keys_filter_values.
		keyFragment.updateFilter(position);
		return true;
	}

	@Override public void onBackStackChanged()
	{
		logger.verbose("onBackStackChanged()");
		final FragmentManager fm = getFragmentManager();
		final int backStackEntryCount = fm.getBackStackEntryCount();
		logger.debug("backStackEntryCount = " + backStackEntryCount);
		// Rebuilds the options menu to match the new back stack depth.
		invalidateOptionsMenu();

	}

	@Override public void onBackPressed()
	{
		logger.verbose("onBackPressed()");
		// Resets the spinner, title and up arrow before either finishing or popping.
		setupActionBar();
		// With an empty back stack, back finishes the activity; otherwise only the top entry is
		// popped, synchronously.
		if (getFragmentManager().getBackStackEntryCount() == 0)
		{
			finish();
		}
		else
		{
			getFragmentManager().popBackStackImmediate();
		}

	}

	private KeyFragment getKeyFragment()
	{
		return (KeyFragment)getFragmentManager().findFragmentById(R.id.fragment_key_list);
	}

	private Repository<KeyDto> getKeyRepository()
	{
		// Created lazily on first lookup and reused for later lookups.
		if (repository == null)
		{
			repository = KeyRepositoryFactory.create();
		}
		return repository;
	}

	private void setupActionBar()
	{
		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.actionbar_spinner, android.R.id.text1, getResources().getStringArray(R.array.keys_filter_values));
		adapter.setDropDownViewResource(R.layout.actionbar_spinner_drowpdown);

		final ActionBar actionBar = getActionBar();
		if (actionBar != null)
		{
			// List mode shows the adapter as a spinner whose selections call
			// onNavigationItemSelected.
			actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
			actionBar.setListNavigationCallbacks(adapter, this);
			actionBar.setTitle(getString(R.string.generic_keys));
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

	}

	private void replaceKeyDetailsFragment(final KeyDto item)
	{
		// Opens the details in KeyDetailsActivity, which gets only the key's UUID as an extra.
		Intent intent = new Intent(this, KeyDetailsActivity.class);
		intent.putExtra(KeyDetailsActivity.ARG_UUID, item.getUuid());
		startActivity(intent);
	}

}
