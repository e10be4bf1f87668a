/*
 * A single-choice wizard step that picks which key to hand out. Only keys accepted by IsInStock
 * are offered, sorted with KeyStateNameMarkingComparator. A UUID saved earlier is reselected only
 * if that key is still in the list. Clicking a key selects it and refreshes the Next button.
 * isStepReadyForNext allows moving on only while a key is selected. onSaveWizardState stores the
 * selected UUID under the key that the access and name steps read, or removes it when nothing is
 * selected.
 */
package com.assaabloy.stg.cliq.go.android.main.keys.handout;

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
import com.assaabloy.stg.cliq.go.android.domain.predicates.IsInStock;
import com.assaabloy.stg.cliq.go.android.main.analytics.BehaviourTracker;
import com.assaabloy.stg.cliq.go.android.main.comparator.KeyStateNameMarkingComparator;
import com.assaabloy.stg.cliq.go.android.main.keys.KeySingleSelectionSearchableAdapter;
import com.assaabloy.stg.cliq.go.android.main.wizard.WizardStateHandler;
import com.assaabloy.stg.cliq.go.android.main.wizard.WizardStepFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.collections4.CollectionUtils;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class KeySelectionFragment extends WizardStepFragment implements AdapterView.OnItemClickListener {

    public static final String TAG = "KeySelectionFragment";
    /**
     * Screen name reported to BehaviourTracker each time the view is created.
     */
    private static final String BEHAVIOUR_TRACKER_EVENT_NAME = "select_key_to_hand_out";

    private KeySingleSelectionSearchableAdapter adapter;
    private final Repository<KeyDto> keyRepository = KeyRepositoryFactory.create();

    public KeySelectionFragment() {
        super(TAG);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        logger.debug(String.format("onCreateView(inflater=[%s], container=[%s], savedInstanceState=[%s])", inflater, container, savedInstanceState));

        BehaviourTracker.trackAppView(getActivity(), BEHAVIOUR_TRACKER_EVENT_NAME);

        final View rootView = inflater.inflate(R.layout.fragment_handout_selectkey, container, false);
        this.adapter = KeySingleSelectionSearchableAdapter.createNonDeselectable(
            getActivity(), TAG, getKeysAvailableForHandout());
        this.adapter.sort(new KeyStateNameMarkingComparator());

        final StickyListHeadersListView listView = (StickyListHeadersListView) rootView.findViewById(android.R.id.list);
        listView.setAreHeadersSticky(false);
        listView.setAdapter(adapter);
        // Hides the list divider drawable without triggering its visibility callbacks.
        listView.getDivider().setVisible(false, false);
        listView.setOnItemClickListener(this);

        // Restore the saved selection only if that key is still in the list
        final String savedkeySelection = (String) getWizardStateHandler().get("KeyHandOutActivity.ARG_KEY_UUID_TO_HANDOUT");
        if (adapter.containsKeyUuid(savedkeySelection)) {
            selectKey(savedkeySelection);
        }

        // This is the only place the empty view is toggled, so it reflects the list as built at
        // creation time.
        refreshEmptyView(adapter, rootView.findViewById(R.id.empty));

        return rootView;
    }

    private List<KeyDto> getKeysAvailableForHandout() {
        // The repository list is used raw. CollectionUtils.select copies each element that
        // IsInStock accepts into result and leaves the source list unchanged.
        List keyListRepository = keyRepository.list();
        List<KeyDto> result = new ArrayList<>();
        CollectionUtils.select(keyListRepository, new IsInStock(), result);
        return result;
    }

    /**
     * The Next button is refreshed after every selection change because isStepReadyForNext depends
     * on hasSelectedKey.
     */
    private void selectKey(final String keyUuid) {
        this.adapter.selectKey(keyUuid);
        getWizardStepsHandler().refreshNextButton();
    }

    @Override
    public void onResume() {
        super.onResume();
        logger.debug("onResume()");
        // Adapter resume and pause are paired with the fragment lifecycle. On pause the adapter is
        // paused before super.onPause runs.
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
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        logger.debug(String.format(Locale.ROOT,
                "onItemClick(parent=[%s], view=[%s], position=[%d], id=[%d])", parent, view, position, id));

        KeyDto keyDto = adapter.getItem(position);
        selectKey(keyDto.getUuid());
    }

    @Override
    public boolean isStepReadyForNext() {
        return this.adapter.hasSelectedKey();
    }

    @Override
    protected void onSaveWizardState(final WizardStateHandler wizardStateHandler) {
        // Removing the entry, rather than leaving the old value, keeps later steps from reading a
        // key that is no longer selected.
        if (adapter.hasSelectedKey()) {
            wizardStateHandler.set("KeyHandOutActivity.ARG_KEY_UUID_TO_HANDOUT", adapter.getSelectedKeyUuid());
        } else {
            wizardStateHandler.remove("KeyHandOutActivity.ARG_KEY_UUID_TO_HANDOUT");
        }
    }

    @Override
    public int getStepTitleResourceId() {
        return R.string.hand_out_header;
    }

    static final class CallFromTestsOnly {
        private CallFromTestsOnly() {}

        /**
         * Exposes the private adapter to tests in the same package.
         */
        static KeySingleSelectionSearchableAdapter getAdapter(final KeySelectionFragment selectKeyFragment) {
            return selectKeyFragment.adapter;
        }
    }

    private void refreshEmptyView(Adapter adapter, View viewToShowWhenEmpty) {
        // Shows the given view only while the adapter has no items
        viewToShowWhenEmpty.setVisibility(adapter.getCount() == 0 ? View.VISIBLE : View.GONE);
    }
}
