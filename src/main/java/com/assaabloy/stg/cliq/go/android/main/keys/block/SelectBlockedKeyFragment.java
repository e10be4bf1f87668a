/*
 * Wizard step in the block-key flow where the user picks the one key to block, from every
 * repository key that is not already blocked. The choice is stored under ARG_KEY_TO_BLOCK in
 * onSaveWizardState and restored in onCreateView when its UUID is still listed; the assign-key
 * step reads the same entry. Next stays off until a key is selected, and the non-deselectable
 * adapter keeps a selection once it is made.
 */
package com.assaabloy.stg.cliq.go.android.main.keys.block;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.assaabloy.stg.cliq.go.android.R;
import com.assaabloy.stg.cliq.go.android.dataprovider.KeyRepositoryFactory;
import com.assaabloy.stg.cliq.go.android.dataprovider.Repository;
import com.assaabloy.stg.cliq.go.android.domain.KeyDto;
import com.assaabloy.stg.cliq.go.android.main.analytics.BehaviourTracker;
import com.assaabloy.stg.cliq.go.android.main.comparator.KeyStateNameMarkingComparator;
import com.assaabloy.stg.cliq.go.android.main.keys.KeySingleSelectionSearchableAdapter;
import com.assaabloy.stg.cliq.go.android.main.wizard.WizardStateHandler;
import com.assaabloy.stg.cliq.go.android.main.wizard.WizardStepFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class SelectBlockedKeyFragment extends WizardStepFragment implements AdapterView.OnItemClickListener {

	public static final String TAG = "SelectBlockedKeyFragment";
	private static final String BEHAVIOUR_TRACKER_EVENT_NAME = "select_key_to_block";

	private final Repository<KeyDto> keyRepository = KeyRepositoryFactory.create();
	private KeySingleSelectionSearchableAdapter adapter;

	public SelectBlockedKeyFragment() {
		super(TAG);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		logger.debug(String.format("onCreateView(inflater=[%s], container=[%s], savedInstanceState=[%s])", inflater, container, savedInstanceState));
		BehaviourTracker.trackAppView(getActivity(), BEHAVIOUR_TRACKER_EVENT_NAME);

		View rootView = inflater.inflate(R.layout.fragment_block_selected_key, container, false);

		// Non-deselectable: tapping the selected key again keeps it, so once a key is chosen the
		// step stays ready for Next.
		adapter = KeySingleSelectionSearchableAdapter.createNonDeselectable(getActivity(), TAG, getPossibleKeysToBlock());
		adapter.sort(new KeyStateNameMarkingComparator());

		StickyListHeadersListView listView = (StickyListHeadersListView) rootView.findViewById(android.R.id.list);
		listView.setAreHeadersSticky(false);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);

		// An earlier choice is restored only if that key is still offered; a null or missing UUID
		// fails containsKeyUuid and leaves nothing selected.
		String savedSelection = (String) getWizardStateHandler().get("BlockKeyActivity.ARG_KEY_TO_BLOCK");
		if (adapter.containsKeyUuid(savedSelection)) {
			selectKey(savedSelection);
		}

		return rootView;
	}

	/**
	 * The full repository list is filtered on each call to drop blocked keys; an empty result
	 * leaves nothing to select, so Next never turns on.
	 */
	private List<KeyDto> getPossibleKeysToBlock() {
		List<KeyDto> keys = new ArrayList<>();
		for (KeyDto key : keyRepository.list()) {
			if (!key.isBlocked()) {
				keys.add(key);
			}
		}
		return keys;
	}

	private void selectKey(String uuid) {
		adapter.selectKey(uuid);
		// Next depends on hasSelectedKey, so it is refreshed after every selection change.
		getWizardStepsHandler().refreshNextButton();
	}

	@Override
	public void onResume() {
		super.onResume();
		logger.debug("onResume()");
		adapter.onResume();
		// Next is refreshed again because a selection may have been restored in onCreateView.
		getWizardStepsHandler().refreshNextButton();
	}

	@Override
	public void onPause() {
		logger.debug("onPause()");
		adapter.onPause();
		super.onPause();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		logger.debug(String.format(Locale.ROOT, "onItemClick(parent=[%s], view=[%s], position=[%d], id=[%d])", parent, view, position, id));
		selectKey(adapter.getItem(position).getUuid());
	}

	@Override
	public boolean isStepReadyForNext() {
		return adapter.hasSelectedKey();
	}

	@Override
	protected void onSaveWizardState(WizardStateHandler wizardStateHandler) {
		// Removing the entry when nothing is selected stops an outdated UUID from being restored
		// later.
		if (adapter.hasSelectedKey()) {
			wizardStateHandler.set("BlockKeyActivity.ARG_KEY_TO_BLOCK", adapter.getSelectedKeyUuid());
		} else {
			wizardStateHandler.remove("BlockKeyActivity.ARG_KEY_TO_BLOCK");
		}
	}

	@Override
	public int getStepTitleResourceId() {
		return R.string.block_key_select_key_header;
	}

}
