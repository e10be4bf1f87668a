/*
 * A wizard step lets the user pick an optional key to assign while another key is unblocked. It
 * reads the uuid of the key to unblock from wizard state and asks KeyUtil for the updater keys
 * that can be assigned for it. Those keys fill a deselectable single-selection adapter, sorted
 * with KeyStateNameMarkingComparator. Every pick goes through selectKey, which updates the adapter
 * and refreshes the Next button. onSaveWizardState writes the chosen uuid under ARG_KEY_TO_ASSIGN,
 * or removes it when nothing is picked, and onCreateView restores it. The step is ready only with
 * a selection, but skipping by hand is allowed.
 */
package com.assaabloy.stg.cliq.go.android.main.keys.unblock;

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
import com.assaabloy.stg.cliq.go.android.main.util.KeyUtil;
import com.assaabloy.stg.cliq.go.android.main.wizard.WizardStateHandler;
import com.assaabloy.stg.cliq.go.android.main.wizard.WizardStepFragment;

import java.util.Locale;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class SelectAssignKeyFragment extends WizardStepFragment implements AdapterView.OnItemClickListener {

    public static final String TAG = "SelectAssignKeyFragment";

    /**
     * Analytics view name, reported each time onCreateView runs.
     */
    private static final String BEHAVIOUR_TRACKER_EVENT_NAME = "select_key_to_unblock";

    /**
     * Each fragment instance creates its own repository, used only to resolve the key being
     * unblocked.
     */
    private final Repository<KeyDto> keyRepository = KeyRepositoryFactory.create();

    /**
     * Set only in onCreateView, yet onResume, onPause, onItemClick and the step checks all
     * dereference it, so they depend on the view having been created first.
     */
    private KeySingleSelectionSearchableAdapter adapter;

    public SelectAssignKeyFragment() {
        super(TAG);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        logger.debug(String.format("onCreateView(inflater=[%s], container=[%s], savedInstanceState=[%s])", inflater,
                container, savedInstanceState));

        BehaviourTracker.trackAppView(getActivity(), BEHAVIOUR_TRACKER_EVENT_NAME);

        View rootView = inflater.inflate(R.layout.fragment_unblock_assign_key, container, false);

        // Read before the adapter is built, because the list of candidate keys is derived from
        // this key.
        KeyDto keyToUnblock = getPreSelectedKey();

        adapter = KeySingleSelectionSearchableAdapter.createDeselectable(getActivity(), TAG,
                KeyUtil.getAssignableUpdaterKeysForUnblockingKey(keyToUnblock));
        // Sorted before it is attached, so the list first appears in comparator order.
        adapter.sort(new KeyStateNameMarkingComparator());
        StickyListHeadersListView listView = (StickyListHeadersListView) rootView.findViewById(android.R.id.list);
        // Section headers scroll away with the rows instead of pinning to the top.
        listView.setAreHeadersSticky(false);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        // A uuid saved earlier in the wizard is restored only if the adapter still lists it, so a
        // missing value or a key that is no longer a candidate leaves nothing selected.
        String savedSelection = (String) getWizardStateHandler().get("UnblockKeyActivity.ARG_KEY_TO_ASSIGN");

        if (adapter.containsKeyUuid(savedSelection)) {
            selectKey(savedSelection);
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        logger.debug("onResume()");

        // Adapter lifecycle calls are paired with those in onPause, and the Next button is
        // refreshed to match the current selection.
        adapter.onResume();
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

        logger.debug(String.format(Locale.ROOT, "onItemClick(parent=[%s], view=[%s], position=[%d], id=[%d])", parent,
                view, position, id));

        // The clicked position indexes into the adapter's items, and only the uuid is passed on.
        String keyUuid = adapter.getItem(position).getUuid();
        selectKey(keyUuid);
    }

    @Override
    public boolean isStepReadyForNext() {
        // Next is enabled only while a key is selected.
        return adapter.hasSelectedKey();
    }

    @Override
    public boolean isManualSkipStepAllowed() {
        // Skipping is allowed, so assigning a key is optional; SummaryFragment treats a missing
        // uuid as no assignment.
        return true;
    }

    @Override
    protected void onSaveWizardState(WizardStateHandler wizardStateHandler) {
        // Removing the entry when nothing is selected keeps an earlier, since deselected choice
        // from reaching the summary step.
        if (adapter.hasSelectedKey()) {
            wizardStateHandler.set("UnblockKeyActivity.ARG_KEY_TO_ASSIGN", adapter.getSelectedKeyUuid());
        } else {
            wizardStateHandler.remove("UnblockKeyActivity.ARG_KEY_TO_ASSIGN");
        }
    }

    @Override
    public int getStepTitleResourceId() {
        return R.string.block_key_select_programming_key_header;
    }

    /**
     * Every selection path ends here, so the Next button state follows the adapter's selection.
     */
    private void selectKey(String uuid) {
        adapter.selectKey(uuid);
        getWizardStepsHandler().refreshNextButton();
    }

    /**
     * The uuid from wizard state is passed to the repository unchecked.
     */
    private KeyDto getPreSelectedKey() {
        String uuid = (String) getWizardStateHandler().get("UnblockKeyActivity.ARG_KEY_TO_UNBLOCK");
        return keyRepository.get(uuid);
    }
}
