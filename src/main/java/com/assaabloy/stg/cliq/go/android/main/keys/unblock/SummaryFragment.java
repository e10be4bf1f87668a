/*
 * A final unblock-wizard step shows what will happen and then starts the unblock. onCreateView
 * resolves the key to unblock and the optional key to assign from wizard state and fills in their
 * marking, name and icon colours. It warns if any affected cylinder is assigned to a key and shows
 * how many cylinders are affected. When Next is pressed, save shows a progress dialog and starts
 * UnblockIntentService with the key uuids. The outcome comes back over the event bus, registered
 * in onResume and unregistered in onPause. The two handlers update that same dialog, and only
 * success sets RESULT_OK and advances the wizard.
 */
package com.assaabloy.stg.cliq.go.android.main.keys.unblock;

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
import com.assaabloy.stg.cliq.go.android.dataprovider.KeyRepositoryFactory;
import com.assaabloy.stg.cliq.go.android.dataprovider.Repository;
import com.assaabloy.stg.cliq.go.android.domain.CylinderDto;
import com.assaabloy.stg.cliq.go.android.domain.KeyDto;
import com.assaabloy.stg.cliq.go.android.domain.predicates.IsAssignedToAnyKey;
import com.assaabloy.stg.cliq.go.android.errors.ErrorMessageCreator;
import com.assaabloy.stg.cliq.go.android.main.ProgressDialogFragment;
import com.assaabloy.stg.cliq.go.android.main.analytics.BehaviourTracker;
import com.assaabloy.stg.cliq.go.android.main.analytics.messages.UserActionEvent;
import com.assaabloy.stg.cliq.go.android.main.keys.messages.EditKeyStateFailed;
import com.assaabloy.stg.cliq.go.android.main.keys.unblock.messages.UnblockKeySucceeded;
import com.assaabloy.stg.cliq.go.android.main.keys.unblock.services.UnblockIntentService;
import com.assaabloy.stg.cliq.go.android.main.util.AffectedCylindersCalculator;
import com.assaabloy.stg.cliq.go.android.main.util.KeyUtil;
import com.assaabloy.stg.cliq.go.android.main.wizard.WizardStepFragment;

import org.apache.commons.collections4.IterableUtils;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SummaryFragment extends WizardStepFragment {
    public static final String TAG = "SummaryFragment";

    /**
     * Also used as the category of the failure analytics event.
     */
    private static final String BEHAVIOUR_TRACKER_EVENT_NAME = "summary_key_to_unblock";

    private final Repository<KeyDto> keyRepository = KeyRepositoryFactory.create();

    /**
     * Both are reloaded in every onCreateView; keyToAssign stays null when no key is to be
     * assigned, and save relies on that.
     */
    private KeyDto keyToUnblock;
    private KeyDto keyToAssign;

    public SummaryFragment() {
        super(TAG);
    }

    @Override
    public void onResume() {
        super.onResume();

        logger.debug("onResume()");

        // Registering only if not yet registered stops repeated onResume calls from subscribing
        // twice.
        EventBusProvider.registerIfNotRegistered(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        logger.debug(String.format("onCreateView(inflater=[%s], container=[%s], savedInstanceState=[%s])", inflater,
                container, savedInstanceState));

        BehaviourTracker.trackAppView(getActivity(), BEHAVIOUR_TRACKER_EVENT_NAME);

        View rootView = inflater.inflate(R.layout.fragment_unblock_key_summary, container, false);

        // Read fresh on each view creation, so changes made in earlier steps are shown.
        String keyUuid = (String) getWizardStateHandler().get("UnblockKeyActivity.ARG_KEY_TO_UNBLOCK");
        keyToUnblock = keyRepository.get(keyUuid);

        TextView markingTextView = (TextView) rootView.findViewById(R.id.fragment_unblock_key_summary_key_to_unblock_marking);
        markingTextView.setText(keyToUnblock.getMarking());
        markingTextView.setTextColor(getColor(KeyUtil.getMarkingColorResId(keyToUnblock)));

        TextView nameTextView = (TextView) rootView.findViewById(R.id.fragment_unblock_key_summary_key_to_unblock_name);
        nameTextView.setText(KeyUtil.getDisplayName(keyToUnblock));
        nameTextView.setTextColor(getColor(KeyUtil.getNameColorResId(keyToUnblock)));

        String keyUuidAssigned = (String) getWizardStateHandler().get("UnblockKeyActivity.ARG_KEY_TO_ASSIGN");

        // Both null and an empty string mean no assignment, matching SelectAssignKeyFragment's
        // removal of the entry.
        if (keyUuidAssigned != null && !keyUuidAssigned.isEmpty()) {

            keyToAssign = keyRepository.get(keyUuidAssigned);

            TextView marking = (TextView) rootView.findViewById(R.id.fragment_unblock_key_summary_key_to_assign_marking);
            marking.setText(keyToAssign.getMarking());
            marking.setTextColor(getColor(KeyUtil.getMarkingColorResId(keyToAssign)));

            TextView name = (TextView) rootView.findViewById(R.id.fragment_unblock_key_summary_key_to_assign_name);
            name.setText(KeyUtil.getDisplayName(keyToAssign));
            name.setTextColor(getColor(KeyUtil.getNameColorResId(keyToAssign)));

            TextView keyToAssignIcon = (TextView) rootView.findViewById(R.id.icon);
            keyToAssignIcon.setTextColor(getColor(KeyUtil.getIconColorResId(keyToAssign)));

            // The assignment warning is shown only when at least one affected cylinder matches
            // IsAssignedToAnyKey.
            rootView.findViewById(R.id.fragment_unblock_key_summary_assignment_warning_container).setVisibility(isAssignmentNotPossibleForAllCylinders() ? View.VISIBLE : View.GONE);
        } else {
            rootView.findViewById(R.id.fragment_unblock_key_summary_key_to_assign_container).setVisibility(View.GONE);
            rootView.findViewById(R.id.fragment_unblock_key_summary_info_header_assigned).setVisibility(View.GONE);
            rootView.findViewById(R.id.fragment_unblock_key_summary_assignment_warning_container).setVisibility(View.GONE);
            // Cleared so a key resolved during an earlier view creation is not sent by save.
            keyToAssign = null;
        }

        TextView keyToUnblockIcon = (TextView) rootView.findViewById(R.id.fragment_unblock_key_summary_key_to_unblock_icon);
        keyToUnblockIcon.setCompoundDrawablesWithIntrinsicBounds(KeyUtil.INSTANCE.getIconResId(keyToUnblock), 0, 0, 0);
        keyToUnblockIcon.setTextColor(getColor(KeyUtil.getIconColorResId(keyToUnblock)));

        // For example, 3 affected cylinders picks the plural form for quantity 3 with "3" as its
        // format argument; 0 also hides the info warning below.
        int numAffectedCylinders = getNumAffectedCylinders();
        String numAffectedCylindersText = getQuantityString(R.plurals.block_key_summary_num_affected_cylinders,
                numAffectedCylinders,
                String.valueOf(numAffectedCylinders));
        ((TextView)rootView.findViewById(R.id.fragment_unblock_key_summary_cylinder_jobs_tasklist))
         .setText(numAffectedCylindersText);

         rootView.findViewById(R.id.fragment_unblock_key_summary_info_warning).setVisibility(numAffectedCylinders == 0 ? View.GONE : View.VISIBLE);

        return rootView;
    }

    /**
     * Returns false when the key has no affected cylinders, because an empty iterable has no
     * match.
     */
    private boolean isAssignmentNotPossibleForAllCylinders() {
        Iterable<CylinderDto> affectedCylinders = new AffectedCylindersCalculator().getAffectedCylindersForUnblocking(keyToUnblock);
        return IterableUtils.matchesAny(affectedCylinders, new IsAssignedToAnyKey());
    }

    private int getNumAffectedCylinders() {
        AffectedCylindersCalculator calculator = new AffectedCylindersCalculator();
        // The count comes from the same calculator type as the cylinders checked for the warning.
        return  calculator.getNumberOfAffectedCylindersForUnblocking(keyToUnblock);
    }

    @Override
    public void onPause() {

        logger.debug("onPause()");

        // Unregistered before super.onPause, so non-sticky result events posted while the fragment
        // is paused are not delivered to it.
        EventBusProvider.unregister(this);

        super.onPause();
    }

    @Override
    public int getStepTitleResourceId() {

        logger.debug("getStepTitleResourceId()");

        return R.string.generic_summary;
    }

    @Override
    public void wantsToGoToNextStep() {

        logger.debug("wantsToGoToNextStep()");

        save();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(UnblockKeySucceeded event) {

        logger.debug(String.format("onEvent(event=[%s])", event));

        ProgressDialogFragment progressDialog = getDialogWithDefaultTag();

        int message;

        // Assignment takes precedence; otherwise the message depends on whether any cylinders were
        // affected.
        if (event.isAssignment()) {
            message = R.string.block_key_unblock_success_with_assignment;
        } else {
            if (event.hasAffectedCylinders()) {
                message = R.string.block_key_unblock_success_no_assignment;
            } else {
                message = R.string.block_key_unblock_success_no_affected;
            }
        }

        // RESULT_OK is set before goToNextStep, so the activity result is already in place when
        // the wizard moves on.
        progressDialog.showSaved(getString(message), new ProgressDialogFragment.SuccessCallback() {
            @Override
            public void success() {
                getActivity().setResult(Activity.RESULT_OK);
                getWizardStepsHandler().goToNextStep();
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EditKeyStateFailed event) {
        logger.debug(String.format("onEvent(event=[%s])", event));

        ProgressDialogFragment progressDialog = getDialogWithDefaultTag();
        // The error code is turned into user text, and a result event with value -1L is sent to
        // analytics; the dialog shows the failure and the wizard stays on this step.
        String errorMessage = new ErrorMessageCreator().getErrorMessage(getActivity(), event.getErrorCode());
        progressDialog.showFailure(errorMessage);
        BehaviourTracker.trackEvent(getActivity(), new UserActionEvent(BEHAVIOUR_TRACKER_EVENT_NAME, "result", -1L));
    }

    /**
     * save and both handlers use the default tag, so the handlers find the dialog that save
     * showed.
     */
    private ProgressDialogFragment getDialogWithDefaultTag() {
        return ProgressDialogFragment.findDialogWithDefaultTag(getFragmentManager());
    }

    private int getColor(int resId) {
        return ContextCompat.getColor(getActivity(), resId);
    }

    private void save() {
        // The dialog is shown before the service starts, so a result event has a dialog to update.
        ProgressDialogFragment.showWithDefaultTag(getFragmentManager());

        Intent intent = new Intent(getActivity(), UnblockIntentService.class);
        intent.setAction("UnblockIntentService.ACTION_UNBLOCK_KEY_SAVE");

        intent.putExtra("UnblockIntentService.EXTRA_UNBLOCK_KEY_UUID", keyToUnblock.getUuid());

        // The assign extra is added only when a key was chosen, so the service can tell whether an
        // assignment is wanted.
        if (keyToAssign != null) {
            intent.putExtra("UnblockIntentService.EXTRA_UNBLOCK_KEY_ASSIGN_KEY_UUID", keyToAssign.getUuid());
        }

        getActivity().startService(intent);
    }

    /**
     * The format arguments are passed through to the platform's plural lookup unchanged.
     */
    private String getQuantityString(int resId, int quantity,  Object... formatArgs) {
        return getResources().getQuantityString(resId, quantity, formatArgs);
    }
}
