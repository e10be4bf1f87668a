/*
 * Wizard step that lists only keys currently handed out, lets the user pick one, and records that
 * key's UUID in the shared wizard state under "KeyHandInActivity.ARG_KEY_UUID_TO_HANDIN", where
 * the summary step reads it. onCreateView fills and sorts the adapter and restores an earlier
 * pick. Clicks go through selectKey, which marks the row and asks the wizard to re-check the Next
 * button via isStepReadyForNext. onSaveWizardState writes the pick back, so onCreateView must have
 * created the adapter before it runs.
 */
package com.assaabloy.stg.cliq.go.android.main.keys.handin;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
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

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.Predicate;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class KeySelectionFragment extends WizardStepFragment implements AdapterView.OnItemClickListener {
    public static final String TAG = "KeySelectionFragment";
    private static final String BEHAVIOUR_TRACKER_EVENT_NAME = "select_key_to_hand_in";

    /**
     * Created in onCreateView and used by every later callback, so those callbacks assume the view
     * already exists.
     */
    private KeySingleSelectionSearchableAdapter adapter;
    private final Repository<KeyDto> keyRepository = KeyRepositoryFactory.create();

    public KeySelectionFragment() {
        super(TAG);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        logger.debug(String.format("onCreateView(inflater=[%s], container=[%s], savedInstanceState=[%s])", inflater, container, savedInstanceState));
        BehaviourTracker.trackAppView(getActivity(), BEHAVIOUR_TRACKER_EVENT_NAME);
        View rootView = inflater.inflate(R.layout.fragment_handin_selectkey, container, false);

        // Only handed-out keys reach the adapter, and the list is sorted with
        // KeyStateNameMarkingComparator before it is bound to the list view.
        adapter = KeySingleSelectionSearchableAdapter.createNonDeselectable(getActivity(), TAG, getKeysAvailableForHandin());
        adapter.sort(new KeyStateNameMarkingComparator());

        final StickyListHeadersListView listView = (StickyListHeadersListView) rootView.findViewById(android.R.id.list);
        listView.setAreHeadersSticky(false);
        listView.setAdapter(adapter);
        listView.getDivider().setVisible(false, false);
        listView.setOnItemClickListener(this);

        // Restores a pick from an earlier visit to this step; the UUID is reselected only if the
        // adapter still lists it, so a key no longer handed out is not marked.
        String savedSelection = getWizardStateHandler().get("KeyHandInActivity.ARG_KEY_UUID_TO_HANDIN");
        if (adapter.containsKeyUuid(savedSelection)) {
            selectKey(savedSelection);
        }

        // The empty view shows only when no key is handed out (count 0 gives VISIBLE, anything
        // else GONE); it is evaluated once here, not on later data changes.
        refreshEmptyView(adapter, rootView.findViewById(R.id.empty));
        return rootView;
    }

    private List<KeyDto> getKeysAvailableForHandin() {
        List<KeyDto> result = new ArrayList<>();
        // select adds each key whose predicate is true to result, in repository order; sorting
        // happens later in the adapter.
        CollectionUtils.select(keyRepository.list(), new Predicate<KeyDto>() {
            @Override
            public boolean evaluate(KeyDto keyDto) {
                return keyDto.isHandedOut();
            }
        }, result);
        return result;
    }

    private void selectKey(String uuid) {
        adapter.selectKey(uuid);
        // Next depends on isStepReadyForNext, so the button is refreshed after every change of
        // selection.
        getWizardStepsHandler().refreshNextButton();
    }

    @Override
    public void onResume() {
        super.onResume();
        logger.debug("onResume()");
        adapter.onResume();
        // Also refreshed on resume, so a selection restored in onCreateView enables Next when the
        // step appears.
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
        // The position indexes the adapter's sorted list, so the clicked row's own key is
        // selected.
        selectKey(adapter.getItem(position).getUuid());
    }

    @Override
    public boolean isStepReadyForNext() {
        return adapter.hasSelectedKey();
    }

    @Override
    protected void onSaveWizardState(WizardStateHandler wizardStateHandler) {
        // Removing the entry when nothing is selected keeps a stale UUID from reaching the summary
        // step.
        if (adapter.hasSelectedKey()) {
            wizardStateHandler.set("KeyHandInActivity.ARG_KEY_UUID_TO_HANDIN", adapter.getSelectedKeyUuid());
        } else {
            wizardStateHandler.remove("KeyHandInActivity.ARG_KEY_UUID_TO_HANDIN");
        }
    }

    @Override
    public int getStepTitleResourceId() {
        return R.string.hand_in_header;
    }

    private void refreshEmptyView(Adapter adapter, View viewToShowWhenEmpty) {
        viewToShowWhenEmpty.setVisibility(adapter.getCount() == 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Gives same-package tests access to the private adapter; the private constructor stops
     * instances being made.
     */
    static final class CallFromTestsOnly {

        private CallFromTestsOnly() {
        }

        static KeySingleSelectionSearchableAdapter getAdapter(KeySelectionFragment fragment) {
            return fragment.adapter;
        }
    }

}
