/*
 * Wizard step in the block-key flow that lets the user pick one key to assign, chosen from the
 * keys KeyUtil offers for the key being blocked. The key to block is looked up from the wizard
 * state entry ARG_KEY_TO_BLOCK. The chosen key is written back under ARG_KEY_TO_ASSIGN in
 * onSaveWizardState and restored in onCreateView if it is still listed. The step skips itself when
 * blocking affects no cylinder, can also be skipped by hand, and enables Next only once a key is
 * selected.
 */
package com.assaabloy.stg.cliq.go.android.main.keys.block;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import androidx.lifecycle.ViewModel;

import com.assaabloy.stg.cliq.go.android.R;
import com.assaabloy.stg.cliq.go.android.dataprovider.KeyRepositoryFactory;
import com.assaabloy.stg.cliq.go.android.dataprovider.Repository;
import com.assaabloy.stg.cliq.go.android.domain.KeyDto;
import com.assaabloy.stg.cliq.go.android.main.analytics.BehaviourTracker;
import com.assaabloy.stg.cliq.go.android.main.comparator.KeyStateNameMarkingComparator;
import com.assaabloy.stg.cliq.go.android.main.keys.KeySingleSelectionSearchableAdapter;
import com.assaabloy.stg.cliq.go.android.main.util.AffectedCylindersCalculator;
import com.assaabloy.stg.cliq.go.android.main.util.KeyUtil;
import com.assaabloy.stg.cliq.go.android.main.wizard.WizardStateHandler;
import com.assaabloy.stg.cliq.go.android.main.wizard.WizardStepFragment;

import java.util.Locale;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class SelectAssignKeyFragment extends WizardStepFragment implements AdapterView.OnItemClickListener {

	public static final String TAG = "SelectAssignKeyFragment";
	private static final String BEHAVIOUR_TRACKER_EVENT_NAME = "select_key_to_block";

	private final Repository<KeyDto> keyRepository = KeyRepositoryFactory.create();
	private KeySingleSelectionSearchableAdapter adapter;

	public SelectAssignKeyFragment() {
		super(TAG);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		logger.debug(String.format("onCreateView(inflater=[%s], container=[%s], savedInstanceState=[%s])", inflater, container, savedInstanceState));
		BehaviourTracker.trackAppView(getActivity(), BEHAVIOUR_TRACKER_EVENT_NAME);

		View rootView = inflater.inflate(R.layout.fragment_block_assign_key, container, false);

		KeyDto keyToBlock = getPreSelectedKey();
		// Deselectable: tapping the selected key again clears it, which turns Next off again
		// through isStepReadyForNext.
		this.adapter = KeySingleSelectionSearchableAdapter.createDeselectable(getActivity(), TAG,
				KeyUtil.getAssignableUpdaterKeysForBlockingKey(keyToBlock));
		// The adapter places this order behind its ConnectedKeyComparator.
		adapter.sort(new KeyStateNameMarkingComparator());

		StickyListHeadersListView listView = (StickyListHeadersListView) rootView.findViewById(android.R.id.list);
		listView.setAreHeadersSticky(false);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);

		// An earlier choice is restored only if that UUID is still in this list; a null or
		// outdated value fails containsKeyUuid and is ignored.
		String savedSelection = (String) getWizardStateHandler().get("BlockKeyActivity.ARG_KEY_TO_ASSIGN");
		if (adapter.containsKeyUuid(savedSelection)) {
			selectKey(savedSelection);
		}

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		logger.debug("onResume()");
		// The adapter listens for connection events only while the fragment is resumed; onPause
		// unregisters it before the fragment pauses.
		adapter.onResume();
		// Next is refreshed here because a selection may have been restored during onCreateView.
		getWizardStepsHandler().refreshNextButton();
	}

	@Override
	public void onPause() {
		logger.debug("onPause()");
		adapter.onPause();
		super.onPause();
	}

	@Override
	public boolean shouldAutoSkipStep(ViewModel viewModel) {
		KeyDto keyToBlock = getPreSelectedKey();
		// The step skips itself when the calculator finds no cylinder affected by blocking this
		// key.
		boolean someCylinderAffected = new AffectedCylindersCalculator().isAnyAffectedCylindersForBlocking(keyToBlock);
		return !someCylinderAffected;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		logger.debug(String.format(Locale.ROOT, "onItemClick(parent=[%s], view=[%s], position=[%d], id=[%d])", parent, view, position, id));
		// getItem never returns null; it throws for a position that has no key.
		String keyUuid = adapter.getItem(position).getUuid();
		selectKey(keyUuid);
	}

	@Override
	public boolean isStepReadyForNext() {
		return adapter.hasSelectedKey();
	}

	@Override
	public boolean isManualSkipStepAllowed() {
		return true;
	}

	@Override
	protected void onSaveWizardState(WizardStateHandler wizardStateHandler) {
		// adapter is assigned only in onCreateView, so the null check covers saving before the
		// view exists; removing the entry when nothing is selected stops an outdated UUID from
		// being restored.
		if (adapter != null && adapter.hasSelectedKey()) {
			wizardStateHandler.set("BlockKeyActivity.ARG_KEY_TO_ASSIGN", adapter.getSelectedKeyUuid());
		} else {
			wizardStateHandler.remove("BlockKeyActivity.ARG_KEY_TO_ASSIGN");
		}
	}

	@Override
	public int getStepTitleResourceId() {
		return R.string.block_key_select_programming_key_header;
	}

	private void selectKey(String uuid) {
		adapter.selectKey(uuid);
		// Every selection change must refresh Next, because isStepReadyForNext depends on the
		// adapter's selection.
		getWizardStepsHandler().refreshNextButton();
	}

	private KeyDto getPreSelectedKey() {
		String keyUuidToBlock = (String) getWizardStateHandler().get("BlockKeyActivity.ARG_KEY_TO_BLOCK");
		return keyRepository.get(keyUuidToBlock);
	}

}
