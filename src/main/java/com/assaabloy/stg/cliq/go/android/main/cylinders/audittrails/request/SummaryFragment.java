/*
 * Shows the final summary of the audit trail request and sends the request. onCreateView loads the
 * cylinder, and the key if there is one, from the repositories using the UUIDs in the wizard
 * state, then fills in their marking, name and icon colours. With no key, the updater key section
 * is hidden. wantsToGoToNextStep shows a progress dialog and starts CylindersIntentService with
 * the cylinder UUID and, if present, the key UUID. The outcome arrives as an event-bus message,
 * handled only between onResume and onPause, which turns that same dialog into a success or
 * failure message.
 */
package com.assaabloy.stg.cliq.go.android.main.cylinders.audittrails.request;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import androidx.core.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.assaabloy.stg.cliq.android.common.util.EventBusProvider;
import com.assaabloy.stg.cliq.go.android.R;
import com.assaabloy.stg.cliq.go.android.dataprovider.CylinderRepositoryFactory;
import com.assaabloy.stg.cliq.go.android.dataprovider.KeyRepositoryFactory;
import com.assaabloy.stg.cliq.go.android.dataprovider.Repository;
import com.assaabloy.stg.cliq.go.android.domain.CylinderDto;
import com.assaabloy.stg.cliq.go.android.domain.KeyDto;
import com.assaabloy.stg.cliq.go.android.errors.ErrorMessageCreator;
import com.assaabloy.stg.cliq.go.android.main.ProgressDialogFragment;
import com.assaabloy.stg.cliq.go.android.main.analytics.BehaviourTracker;
import com.assaabloy.stg.cliq.go.android.main.analytics.messages.UserActionEvent;
import com.assaabloy.stg.cliq.go.android.main.cylinders.messages.CylinderAuditTrailRequestFailed;
import com.assaabloy.stg.cliq.go.android.main.cylinders.messages.CylinderAuditTrailRequestSucceeded;
import com.assaabloy.stg.cliq.go.android.main.cylinders.services.CylindersIntentService;
import com.assaabloy.stg.cliq.go.android.main.util.CylinderUtil;
import com.assaabloy.stg.cliq.go.android.main.util.KeyUtil;
import com.assaabloy.stg.cliq.go.android.main.wizard.WizardStepFragment;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SummaryFragment extends WizardStepFragment {

    private static final String BEHAVIOUR_TRACKER_EVENT_NAME = "audit_trail_request_summary";

    public static final String TAG = "SummaryFragment";
    private final Repository<CylinderDto> cylinderRepository = CylinderRepositoryFactory.create();
    private final Repository<KeyDto> keyRepository = KeyRepositoryFactory.create();

    /**
     * Both fields are set in onCreateView and read in wantsToGoToNextStep, so the view must be
     * created before a request is sent. keyToAssign stays null when no key is to be assigned.
     */
    private CylinderDto cylinderToRequestAuditTrailFor;
    private KeyDto keyToAssign;

    public SummaryFragment() {
        super(TAG);
    }

    @Override
    public void onResume() {
        super.onResume();
        logger.debug("onResume()");
        // Because the fragment registers in onResume and unregisters in onPause, result events
        // posted while it is paused are not handled here.
        EventBusProvider.registerIfNotRegistered(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        logger.debug(String.format("onCreateView(inflater=[%s], container=[%s], savedInstanceState=[%s])",
                inflater, container, savedInstanceState));
        BehaviourTracker.trackAppView(getActivity(), BEHAVIOUR_TRACKER_EVENT_NAME);

        View rootView = inflater.inflate(R.layout.fragment_audit_trail_request_summary, container, false);

        String cylinderUuid = (String) getWizardStateHandler().get(AuditTrailRequestActivity.ARG_CYLINDER_UUID);
        cylinderToRequestAuditTrailFor = cylinderRepository.get(cylinderUuid);

        TextView markingTextView =
                (TextView) rootView.findViewById(R.id.fragment_audit_trail_request_summary_cylinder_marking);
        markingTextView.setText(cylinderToRequestAuditTrailFor.getMarking());
        markingTextView.setTextColor(getColor(CylinderUtil.getMarkingColorResId(cylinderToRequestAuditTrailFor)));

        TextView nameTextView =
                (TextView) rootView.findViewById(R.id.fragment_audit_trail_request_summary_cylinder_name);
        nameTextView.setText(CylinderUtil.getDisplayName(cylinderToRequestAuditTrailFor));
        nameTextView.setTextColor(getColor(CylinderUtil.getNameColorResId(cylinderToRequestAuditTrailFor)));

        // When the key step saved its state, this also holds an already assigned cylinder's key,
        // so a key is shown both for a new assignment and for an existing one.
        String keyUuidAssigned = (String) getWizardStateHandler().get(AuditTrailRequestActivity.ARG_KEY_UUID);

        // Null and empty both mean no key. This also leaves keyToAssign null, so no key extra is
        // sent with the request.
        if (keyUuidAssigned == null || keyUuidAssigned.isEmpty()) {
            // summary on updater key marking and name should be hidden in this case
            rootView.findViewById(R.id.fragment_audit_trail_request_summary_updater_key_container)
                    .setVisibility(View.GONE);
            rootView.findViewById(R.id.fragment_audit_trail_request_summary_info_header_assigned)
                    .setVisibility(View.GONE);
            keyToAssign = null;
        } else {
            keyToAssign = keyRepository.get(keyUuidAssigned);

            TextView keyToAssignMarking =
                    (TextView) rootView.findViewById(R.id.fragment_audit_trail_request_summary_updater_key_marking);
            keyToAssignMarking.setText(keyToAssign.getMarking());
            keyToAssignMarking.setTextColor(getColor(KeyUtil.getMarkingColorResId(keyToAssign)));

            TextView keyToAssignName =
                    (TextView) rootView.findViewById(R.id.fragment_audit_trail_request_summary_key_to_assign_name);
            keyToAssignName.setText(KeyUtil.getDisplayName(keyToAssign));
            keyToAssignName.setTextColor(getColor(KeyUtil.getNameColorResId(keyToAssign)));

            TextView keyToAssignIcon = (TextView) rootView.findViewById(R.id.fragment_audit_trail_request_summary_updater_key_icon);
            keyToAssignIcon.setTextColor(getColor(KeyUtil.getIconColorResId(keyToAssign)));
        }

        TextView cylinderIcon = (TextView) rootView.findViewById(R.id.fragment_audit_trail_request_summary_cylinder_icon);
        cylinderIcon.setTextColor(getColor(CylinderUtil.getIconColorResId(cylinderToRequestAuditTrailFor)));

        return rootView;
    }

    @Override
    public void onPause() {
        logger.debug("onPause()");
        EventBusProvider.unregister(this);
        super.onPause();
    }

    @Override
    public int getStepTitleResourceId() {
        return R.string.generic_summary;
    }

    @Override
    public void wantsToGoToNextStep() {
        logger.debug("wantsToGoToNextStep()");
        // The dialog is shown under the default tag so that the result handlers can find it again
        // through getDialogWithDefaultTag.
        ProgressDialogFragment.showWithDefaultTag(getFragmentManager());

        Intent intent = new Intent(getActivity(), CylindersIntentService.class);
        // The service is addressed through these literal action and extra names. The key extra is
        // added only when a key is to be assigned, so a request without it carries no assignment.
        intent.setAction("CylindersIntentService.ACTION_REQUEST_AUDIT_TRAILS");
        intent.putExtra("CylindersIntentService.ARGS_TASKLIST_CYLINDER_UUID", cylinderToRequestAuditTrailFor.getUuid());
        if (keyToAssign != null) {
            intent.putExtra("CylindersIntentService.EXTRA_KEY_UUID", keyToAssign.getUuid());
        }

        getActivity().startService(intent);
    }

    /**
     * Runs on the main thread because it updates the dialog and the activity.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(final CylinderAuditTrailRequestSucceeded event) {
        logger.debug(String.format("onEvent(event=[%s])", event));

        final int message;
        // The event, not this fragment's keyToAssign, decides which success text is shown.
        if (event.isAssignment()) {
            message = R.string.request_audit_trail_success_with_assignment;
        } else {
            message = R.string.request_audit_trail_success_no_assignment;
        }

        ProgressDialogFragment progressDialog = getDialogWithDefaultTag();
        // RESULT_OK is set and the wizard advances only once the dialog calls back after showing
        // the saved message.
        progressDialog.showSaved(getString(message), new ProgressDialogFragment.SuccessCallback() {
            @Override
            public void success() {
                getActivity().setResult(Activity.RESULT_OK);
                getWizardStepsHandler().goToNextStep();
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(CylinderAuditTrailRequestFailed event) {
        logger.debug(String.format("onEvent(event=[%s])", event));
        ProgressDialogFragment progressDialog = getDialogWithDefaultTag();

        ErrorMessageCreator errorMessageCreator = new ErrorMessageCreator();
        // The event's error code is turned into text by ErrorMessageCreator. The dialog shows the
        // failure and the wizard stays on this step.
        String errorMessage = errorMessageCreator.getErrorMessage(getActivity(), event.getErrorCode());
        progressDialog.showFailure(errorMessage);

        // The failure is tracked under the same event name as the screen view, with a result
        // action.
        BehaviourTracker.trackEvent(getActivity(), new UserActionEvent(BEHAVIOUR_TRACKER_EVENT_NAME, "result", -1L));
    }

    private ProgressDialogFragment getDialogWithDefaultTag() {
        // Looks up the dialog shown by wantsToGoToNextStep; both result handlers rely on it having
        // been shown under the default tag.
        return ProgressDialogFragment.findDialogWithDefaultTag(getFragmentManager());
    }

    private int getColor(int colorResourceId) {
        // Resolves the colour resource against the activity, so the fragment must be attached.
        return ContextCompat.getColor(getActivity(), colorResourceId);
    }
}
