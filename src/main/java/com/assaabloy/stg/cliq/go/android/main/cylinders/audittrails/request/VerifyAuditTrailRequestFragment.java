/*
 * Shows the selected cylinder so the user can confirm it before the key step: its marking, display
 * name and icon, each coloured through CylinderUtil. The cylinder UUID comes from the wizard
 * state, where either the activity (from its intent) or the cylinder selection step put it. It is
 * looked up in the repository each time the view is created. This fragment only reads the wizard
 * state.
 */
package com.assaabloy.stg.cliq.go.android.main.cylinders.audittrails.request;

import android.os.Bundle;
import androidx.core.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.assaabloy.stg.cliq.go.android.R;
import com.assaabloy.stg.cliq.go.android.dataprovider.CylinderRepositoryFactory;
import com.assaabloy.stg.cliq.go.android.dataprovider.Repository;
import com.assaabloy.stg.cliq.go.android.domain.CylinderDto;
import com.assaabloy.stg.cliq.go.android.main.analytics.BehaviourTracker;
import com.assaabloy.stg.cliq.go.android.main.util.CylinderUtil;
import com.assaabloy.stg.cliq.go.android.main.wizard.WizardStepFragment;

public class VerifyAuditTrailRequestFragment extends WizardStepFragment {

    private static final String BEHAVIOUR_TRACKER_EVENT_NAME = "audit_trail_request_verify";

    public static final String TAG = "VerifyAuditTrailRequestFragment";

    private final Repository<CylinderDto> cylinderRepository = CylinderRepositoryFactory.create();

    public VerifyAuditTrailRequestFragment() {
        super(TAG);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        logger.debug(String.format("onCreateView(inflater=[%s], container=[%s], savedInstanceState=[%s])",
                inflater, container, savedInstanceState));
        BehaviourTracker.trackAppView(getActivity(), BEHAVIOUR_TRACKER_EVENT_NAME);

        View rootView = inflater.inflate(R.layout.fragment_audit_trail_request_verify_cylinder, container, false);

        String key = (String) getWizardStateHandler().get(AuditTrailRequestActivity.ARG_CYLINDER_UUID);
        // The cylinder is fetched from the repository on every view creation, so the view shows
        // its current stored data.
        CylinderDto cylinder = cylinderRepository.get(key);

        TextView markingTextView =
                (TextView) rootView.findViewById(R.id.fragment_audit_trail_request_verify_cylinder_key_to_assign_marking);
        markingTextView.setText(cylinder.getMarking());
        markingTextView.setTextColor(getColor(CylinderUtil.getMarkingColorResId(cylinder)));

        TextView nameTextView =
                (TextView) rootView.findViewById(R.id.fragment_audit_trail_request_verify_cylinder_key_to_assign_name);
        nameTextView.setText(CylinderUtil.getDisplayName(cylinder));
        nameTextView.setTextColor(getColor(CylinderUtil.getNameColorResId(cylinder)));

        TextView keyIcon = (TextView) rootView.findViewById(R.id.fragment_audit_trail_request_summary_updater_key_icon);
        // Both the icon's glyph text and its colour are chosen per cylinder; the summary step sets
        // only the cylinder icon's colour.
        keyIcon.setText(getString(CylinderUtil.getIconTextResId(cylinder)));
        keyIcon.setTextColor(getColor(CylinderUtil.getIconColorResId(cylinder)));

        return rootView;
    }

    @Override
    public int getStepTitleResourceId() {
        return R.string.request_audit_trail_header;
    }

    private int getColor(int colorResourceId) {
        // Resolves the colour resource against the activity, so the fragment must be attached.
        return ContextCompat.getColor(getActivity(), colorResourceId);
    }

}
