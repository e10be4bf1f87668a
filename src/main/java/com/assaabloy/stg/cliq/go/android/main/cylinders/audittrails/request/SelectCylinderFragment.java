/*
 * Lets the user pick the cylinder whose audit trail is requested; this is the first wizard step
 * when the activity was started without a cylinder. Candidates come from CylinderUtil, are sorted
 * with CylinderListComparator and are shown in a non-deselectable adapter, so a chosen cylinder
 * can be changed but not cleared. Each selection refreshes the Next button, which needs a selected
 * cylinder. Saving writes the chosen UUID under ARG_CYLINDER_UUID for the later steps, or removes
 * it when none is chosen.
 */
package com.assaabloy.stg.cliq.go.android.main.cylinders.audittrails.request;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;

import com.assaabloy.stg.cliq.go.android.R;
import com.assaabloy.stg.cliq.go.android.main.analytics.BehaviourTracker;
import com.assaabloy.stg.cliq.go.android.main.comparator.CylinderListComparator;
import com.assaabloy.stg.cliq.go.android.main.cylinders.CylinderSingleSelectionSearchableAdapter;
import com.assaabloy.stg.cliq.go.android.main.util.CylinderUtil;
import com.assaabloy.stg.cliq.go.android.main.wizard.WizardStateHandler;
import com.assaabloy.stg.cliq.go.android.main.wizard.WizardStepFragment;

import java.util.Locale;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class SelectCylinderFragment extends WizardStepFragment implements AdapterView.OnItemClickListener {

    private static final String BEHAVIOUR_TRACKER_EVENT_NAME = "audit_trail_request_select_cylinder";

    public static final String TAG = "SelectCylinderFragment";

    private CylinderSingleSelectionSearchableAdapter adapter;

    public SelectCylinderFragment() {
        super(TAG);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        logger.debug(String.format("onCreateView(inflater=[%s], container=[%s], savedInstanceState=[%s])",
                inflater, container, savedInstanceState));
        BehaviourTracker.trackAppView(getActivity(), BEHAVIOUR_TRACKER_EVENT_NAME);

        View rootView = inflater.inflate(R.layout.fragment_audit_trail_request_selected_cylinder, container, false);

        adapter = CylinderSingleSelectionSearchableAdapter.createNonDeselectable(
                getActivity(),
                CylinderUtil.getPossibleCylindersToRequestAuditTrailsFrom());
        adapter.sort(new CylinderListComparator());

        StickyListHeadersListView listView = (StickyListHeadersListView) rootView.findViewById(android.R.id.list);
        listView.setAreHeadersSticky(false);
        listView.setAdapter(adapter);
        // Hides the list divider by making its drawable invisible.
        listView.getDivider().setVisible(false, false);
        listView.setOnItemClickListener(this);

        // A selection saved earlier in the wizard is restored only if that cylinder is still among
        // the candidates. Otherwise the step starts with nothing selected and is not ready for
        // Next.
        String savedSelection = (String) getWizardStateHandler().get(AuditTrailRequestActivity.ARG_CYLINDER_UUID);
        if (adapter.containsCylinderUuid(savedSelection)) {
            selectCylinder(savedSelection);
        }

        // The empty view's visibility is set once here, from the item count at creation, and is
        // not updated afterwards.
        refreshEmptyView(adapter, rootView.findViewById(R.id.empty));

        return rootView;
    }

    private void selectCylinder(String cylinderUuid) {
        adapter.selectCylinder(cylinderUuid);
        getWizardStepsHandler().refreshNextButton();
    }

    @Override
    public void onResume() {
        super.onResume();
        logger.debug("onResume()");
        // Re-evaluates Next when the step is shown again, so the button reflects the restored or
        // current selection.
        getWizardStepsHandler().refreshNextButton();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        logger.debug(String.format(Locale.ROOT,
                "onItemClick(parent=[%s], view=[%s], position=[%d], id=[%d])",
                parent, view, position, id));

        selectCylinder(adapter.getItem(position).getUuid());
    }

    @Override
    public boolean isStepReadyForNext() {
        return adapter.hasSelectedCylinder();
    }

    @Override
    protected void onSaveWizardState(WizardStateHandler wizardStateHandler) {
        // Removing the entry when nothing is selected keeps an older cylinder UUID from reaching
        // the later steps.
        if (adapter.hasSelectedCylinder()) {
            wizardStateHandler.set(AuditTrailRequestActivity.ARG_CYLINDER_UUID, adapter.getSelectedCylinderUuid());
        } else {
            wizardStateHandler.remove(AuditTrailRequestActivity.ARG_CYLINDER_UUID);
        }
    }

    @Override
    public int getStepTitleResourceId() {
        return R.string.request_audit_trail_select_cylinder_header;
    }

    private void refreshEmptyView(Adapter adapter, View viewToShowWhenEmpty) {
        // Example: zero candidates shows the empty view. One or more hides it with GONE, so it
        // takes no layout space.
        viewToShowWhenEmpty.setVisibility(adapter.getCount() == 0 ? View.VISIBLE : View.GONE);
    }
}
