/*
 * Lets the user pick which key to assign to the selected cylinder in the audit trail request
 * wizard. The cylinder is loaded from the repository using the UUID in the wizard state. The list
 * holds the keys KeyUtil returns as assignable updater keys for that cylinder, in a deselectable
 * adapter. A click selects a key and refreshes the Next button, which needs a selected key,
 * although the step may also be skipped manually. On save, the chosen key UUID, or else the
 * cylinder's existing assignment, is written under ARG_KEY_UUID for the summary step.
 */
package com.assaabloy.stg.cliq.go.android.main.cylinders.audittrails.request;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import androidx.lifecycle.ViewModel;

import com.assaabloy.stg.cliq.go.android.R;
import com.assaabloy.stg.cliq.go.android.dataprovider.CylinderRepositoryFactory;
import com.assaabloy.stg.cliq.go.android.dataprovider.Repository;
import com.assaabloy.stg.cliq.go.android.domain.CylinderDto;
import com.assaabloy.stg.cliq.go.android.main.analytics.BehaviourTracker;
import com.assaabloy.stg.cliq.go.android.main.comparator.KeyStateNameMarkingComparator;
import com.assaabloy.stg.cliq.go.android.main.keys.KeySingleSelectionSearchableAdapter;
import com.assaabloy.stg.cliq.go.android.main.util.KeyUtil;
import com.assaabloy.stg.cliq.go.android.main.wizard.WizardStateHandler;
import com.assaabloy.stg.cliq.go.android.main.wizard.WizardStepFragment;

import java.util.Locale;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class SelectAssignKeyFragment extends WizardStepFragment implements AdapterView.OnItemClickListener {

    private static final String BEHAVIOUR_TRACKER_EVENT_NAME = "audit_trail_request_select_updater_key";

    public static final String TAG = "SelectAssignKeyFragment";

    private KeySingleSelectionSearchableAdapter adapter;
    /**
     * The repository is queried again each time the cylinder is needed, rather than the cylinder
     * being kept in a field.
     */
    private final Repository<CylinderDto> cylinderRepository = CylinderRepositoryFactory.create();

    public SelectAssignKeyFragment() {
        super(TAG);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        logger.debug(String.format("onCreateView(inflater=[%s], container=[%s], savedInstanceState=[%s])",
                inflater, container, savedInstanceState));
        BehaviourTracker.trackAppView(getActivity(), BEHAVIOUR_TRACKER_EVENT_NAME);

        CylinderDto cylinder = getSelectedCylinderFromWizardStateHandler();

        View rootView = inflater.inflate(R.layout.fragment_audit_trail_request_assign_key, container, false);

        adapter = KeySingleSelectionSearchableAdapter.createDeselectable(
                getActivity(),
                TAG,
                KeyUtil.getAssignableUpdaterKeysForCylinder(cylinder));
        adapter.sort(new KeyStateNameMarkingComparator());

        StickyListHeadersListView listView = (StickyListHeadersListView) rootView.findViewById(android.R.id.list);
        listView.setAreHeadersSticky(false);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        // An already assigned cylinder always shows its assigned key as selected. Otherwise an
        // earlier choice from the wizard state is restored, but only if that key is still in the
        // list, so a stale UUID leaves nothing selected.
        if (cylinder.isAssigned()) {
            selectKey(cylinder.getAssignedToKeyUuid());
        } else {
            String savedSelection = (String) getWizardStateHandler().get(AuditTrailRequestActivity.ARG_KEY_UUID);
            if (adapter.containsKeyUuid(savedSelection)) {
                selectKey(savedSelection);
            }
        }

        listView.setEmptyView(rootView.findViewById(android.R.id.empty));

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        logger.debug("onResume()");
        // The adapter's onResume is paired with adapter.onPause in onPause. The Next button is
        // refreshed so it matches the current selection when the step is shown again.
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

        logger.debug(String.format(Locale.ROOT,
                "onItemClick(parent=[%s], view=[%s], position=[%d], id=[%d])",
                parent, view, position, id));

        String keyUuid = adapter.getItem(position).getUuid();
        selectKey(keyUuid);
    }

    @Override
    public boolean isStepReadyForNext() {
        return adapter.hasSelectedKey();
    }

    @Override
    public boolean shouldAutoSkipStep(ViewModel viewModel) {
        CylinderDto cylinder = getSelectedCylinderFromWizardStateHandler();
        // In case the cylinder is already assigned, skip showing the list where the user picks
        // which key to assign.
        return cylinder.isAssigned();
    }

    @Override
    public boolean isManualSkipStepAllowed() {
        return true;
    }

    @Override
    protected void onSaveWizardState(WizardStateHandler wizardStateHandler) {

        // adapter is created only in onCreateView, so it is null if the view was never built. In
        // that case, as when nothing is selected, the cylinder's own assignment decides what is
        // saved. Example: a cylinder assigned to key K with no selection saves K. An unassigned
        // cylinder with no selection removes the entry.
        if (adapter != null && adapter.hasSelectedKey()) {
            wizardStateHandler.set(AuditTrailRequestActivity.ARG_KEY_UUID, adapter.getSelectedKeyUuid());
        } else {

            // the cylinder might very well be assigned at this point, in which case it should be saved
            CylinderDto cylinder = getSelectedCylinderFromWizardStateHandler();

            if (cylinder.isAssigned()) {
                wizardStateHandler.set(AuditTrailRequestActivity.ARG_KEY_UUID, cylinder.getAssignedToKeyUuid());
            } else {
                wizardStateHandler.remove(AuditTrailRequestActivity.ARG_KEY_UUID);
            }
        }
    }

    @Override
    public int getStepTitleResourceId() {
        return R.string.request_audit_trail_select_programming_key_header;
    }

    private CylinderDto getSelectedCylinderFromWizardStateHandler() {
        // Reads the UUID that either the activity or the cylinder selection step put in the wizard
        // state.
        String cylinderUuid = (String) getWizardStateHandler().get(AuditTrailRequestActivity.ARG_CYLINDER_UUID);
        return cylinderRepository.get(cylinderUuid);
    }

    private void selectKey(String keyUuid) {
        // Every selection change, whether from a click or a restore, goes through here so the Next
        // button state follows it.
        adapter.selectKey(keyUuid);
        getWizardStepsHandler().refreshNextButton();
    }
}
