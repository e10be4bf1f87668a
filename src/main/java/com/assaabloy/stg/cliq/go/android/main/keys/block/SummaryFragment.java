/*
 * Shows the summary step of the key-blocking wizard and starts the block. onCreateView looks up
 * the key to block, plus an optional key to assign, from wizard state, fills in their markings,
 * names and colors, and counts the affected cylinders to pick the info or warning text. When the
 * user moves on, wantsToGoToNextStep shows a progress dialog and starts BlockIntentService. The
 * outcome is received by the two event handlers, which find that same dialog by its default tag.
 * The fragment is registered on the event bus only between onResume and onPause.
 */
package com.assaabloy.stg.cliq.go.android.main.keys.block;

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
import com.assaabloy.stg.cliq.go.android.main.keys.block.messages.BlockKeySucceeded;
import com.assaabloy.stg.cliq.go.android.main.keys.block.services.BlockIntentService;
import com.assaabloy.stg.cliq.go.android.main.keys.messages.EditKeyStateFailed;
import com.assaabloy.stg.cliq.go.android.main.util.AffectedCylindersCalculator;
import com.assaabloy.stg.cliq.go.android.main.util.KeyUtil;
import com.assaabloy.stg.cliq.go.android.main.wizard.WizardStepFragment;

import org.apache.commons.collections4.IterableUtils;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SummaryFragment extends WizardStepFragment {

    public static final String TAG = "SummaryFragment";
    private static final String BEHAVIOUR_TRACKER_EVENT_NAME = "summary_key_to_block";

    /**
     * Each fragment instance builds its own repository, which is used to turn the UUIDs held in
     * wizard state into key objects.
     */
    private final Repository<KeyDto> keyRepository = KeyRepositoryFactory.create();
    /**
     * Set in onCreateView and read later by saveBlockToServer and the affected-cylinder helpers,
     * so the view must be created before the user can proceed.
     */
    private KeyDto keyToBlock;
    /**
     * Null when no key was chosen for assignment; saveBlockToServer adds the assignment extra only
     * when this is non-null.
     */
    private KeyDto keyToAssign;

    public SummaryFragment() {
        super(TAG);
    }

    @Override
    public void onResume() {
        super.onResume();
        logger.debug("onResume()");
        // Paired with the unregister in onPause, so the result events are handled only while this
        // step is in the foreground.
        EventBusProvider.registerIfNotRegistered(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        logger.debug(String.format("onCreateView(inflater=[%s], container=[%s], savedInstanceState=[%s])", inflater, container, savedInstanceState));
        BehaviourTracker.trackAppView(getActivity(), BEHAVIOUR_TRACKER_EVENT_NAME);

        View rootView = inflater.inflate(R.layout.fragment_block_key_summary, container, false);

        // The UUID is cast straight to String and the key is used without a null check, so wizard
        // state must hold a valid key to block by this point.
        String keyUuidBlocked = (String)getWizardStateHandler().get("BlockKeyActivity.ARG_KEY_TO_BLOCK");
        keyToBlock = keyRepository.get(keyUuidBlocked);

        TextView markingTextView = (TextView) rootView.findViewById(R.id.key_to_block_marking_blocked);
        markingTextView.setText(keyToBlock.getMarking());
        markingTextView.setTextColor(getColor(KeyUtil.getMarkingColorResId(keyToBlock)));

        TextView nameTextView = (TextView) rootView.findViewById(R.id.key_to_block_name_blocked);
        nameTextView.setText(KeyUtil.getDisplayName(keyToBlock));
        nameTextView.setTextColor(getColor(KeyUtil.getNameColorResId(keyToBlock)));

        String keyUuidAssigned = (String)getWizardStateHandler().get("BlockKeyActivity.ARG_KEY_TO_ASSIGN");

        // A null or empty UUID both mean "no key to assign", and the whole assignment section is
        // hidden.
        if (keyUuidAssigned != null && !keyUuidAssigned.isEmpty()) {
            keyToAssign = keyRepository.get(keyUuidAssigned);

            TextView keyToAssignMarking = (TextView) rootView.findViewById(R.id.fragment_block_key_updater_key_marking);
            keyToAssignMarking.setText(keyToAssign.getMarking());
            keyToAssignMarking.setTextColor(getColor(KeyUtil.getMarkingColorResId(keyToAssign)));

            TextView keyToAssignName = (TextView) rootView.findViewById(R.id.fragment_block_key_updater_key_name);
            keyToAssignName.setText(KeyUtil.getDisplayName(keyToAssign));
            keyToAssignName.setTextColor(getColor(KeyUtil.getNameColorResId(keyToAssign)));

            TextView keyToAssignIcon = (TextView) rootView.findViewById(R.id.fragment_block_key_updater_key_icon);
            keyToAssignIcon.setTextColor(getColor(KeyUtil.getIconColorResId(keyToAssign)));

            View assignmentWarningIcon = rootView.findViewById(R.id.fragment_block_key_summary_assignment_warning_container);
            // The warning shows if any cylinder affected by the block is locked for programming,
            // or if any affected cylinder is assigned to a key.
            assignmentWarningIcon.setVisibility(hasAnyAffectedCylinderLockedForProgrammingForBlockingOrIsAssigned() ? View.VISIBLE : View.GONE);
        } else {
            rootView.findViewById(R.id.fragment_block_key_key_container).setVisibility(View.GONE);
            rootView.findViewById(R.id.fragment_block_key_info_header_assigned).setVisibility(View.GONE);
            rootView.findViewById(R.id.fragment_block_key_summary_assignment_warning_container).setVisibility(View.GONE);
            // Clears any key left from an earlier view creation on this same instance, so a stale
            // assignment is not sent to the service.
            this.keyToAssign = null;
        }

        TextView keyToBlockIcon = (TextView) rootView.findViewById(R.id.fragment_block_key_to_be_blocked_icon);
        keyToBlockIcon.setTextColor(getColor(KeyUtil.getIconColorResId(keyToBlock)));

        TextView numAffectedCylindersInfo = (TextView) rootView.findViewById(R.id.fragment_block_key_cylinder_jobs_tasklist);
        int numAffectedCylinders = getNumAffectedCylinders();
        // The count both picks the plural form and fills the format argument. For example, 1 uses
        // the "one" form and 3 uses "other" with "3" inserted.
        numAffectedCylindersInfo.setText(getQuantityString(R.plurals.block_key_summary_num_affected_cylinders, numAffectedCylinders, String.valueOf(numAffectedCylinders)));

        TextView actionInfoIcon = (TextView)rootView.findViewById(R.id.fragment_block_key_summary_key_action_info_icon);
        TextView actionInfoText = (TextView)rootView.findViewById(R.id.fragment_block_key_summary_key_action_info_text);

        // With zero affected cylinders a blue info icon is shown. With any other count, such as 2,
        // an orange triangle and the complete-tasks warning appear instead.
        if (numAffectedCylinders == 0) {
            actionInfoIcon.setTextColor(getColor(R.color.assa_abloy_blue));
            actionInfoIcon.setText(R.string.icon_info);
            actionInfoText.setText(R.string.block_key_summary_info);
        } else {
            actionInfoIcon.setTextColor(getColor(R.color.assa_abloy_orange));
            actionInfoIcon.setText(R.string.icon_exclamation_triangle);
            actionInfoText.setText(R.string.block_key_complete_tasks_warning);
        }

        return rootView;
    }

    @Override
    public void onPause() {
        logger.debug("onPause()");
        // Unregistered before super.onPause so no event is delivered after the fragment stops
        // being resumed.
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
        saveBlockToServer();
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BlockKeySucceeded event) {
        logger.debug(String.format("onEvent(event=[%s])", event));

        ProgressDialogFragment progressDialog = getDialogWithDefaultTag();

        // Assignment takes precedence. Without an assignment, the message depends on whether any
        // cylinders were affected.
        final int messageId = event.isAssignment()
                ? R.string.block_key_success_with_assignment
                : (event.hasAffectedCylinders() ? R.string.block_key_success_no_assignment : R.string.block_key_success_no_affected);
        progressDialog.showSaved(getString(messageId), new ProgressDialogFragment.SuccessCallback() {
            @Override
            public void success() {
                // Sets RESULT_OK on the host activity before advancing, so whoever started the
                // wizard can see that the block succeeded.
                getActivity().setResult(Activity.RESULT_OK);
                getWizardStepsHandler().goToNextStep();
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EditKeyStateFailed event) {
        logger.debug(String.format("onEvent(event=[%s])", event));
        ProgressDialogFragment progressDialog = getDialogWithDefaultTag();
        // Turns the event's error code into a user-facing message and shows it in the same
        // progress dialog that was opened by saveBlockToServer.
        String errorMessage = new ErrorMessageCreator().getErrorMessage(getActivity(), event.getErrorCode());
        progressDialog.showFailure(errorMessage);

        // Failures are reported to analytics with the value -1.
        BehaviourTracker.trackEvent(getActivity(), new UserActionEvent(BEHAVIOUR_TRACKER_EVENT_NAME, "result", -1L));
    }

    private ProgressDialogFragment getDialogWithDefaultTag() {
        // Looks the dialog up by the tag used in saveBlockToServer rather than holding a
        // reference, so both event handlers reach the same dialog.
        return ProgressDialogFragment.findDialogWithDefaultTag(getFragmentManager());
    }

    private int getColor(int resId) {
        return ContextCompat.getColor(getActivity(), resId);
    }

    private int getNumAffectedCylinders() {
        return new AffectedCylindersCalculator().getNumberOfAffectedCylindersForBlocking(keyToBlock);
    }

    private boolean hasAnyAffectedCylinderLockedForProgrammingForBlockingOrIsAssigned() {
        AffectedCylindersCalculator affectedCylindersCalculator = new AffectedCylindersCalculator();
        // Short-circuits: when a locked cylinder is found, the affected-cylinder list is never
        // built.
        if (affectedCylindersCalculator.hasAnyAffectedCylinderLockedForProgrammingForBlocking(keyToBlock)) {
            return true;
        } else {
            Iterable<CylinderDto> affectedCylinders = affectedCylindersCalculator.getAffectedCylindersForBlocking(keyToBlock);
            return IterableUtils.matchesAny(affectedCylinders, new IsAssignedToAnyKey());
        }
    }

    private void saveBlockToServer() {
        // The dialog is shown before the service starts, so it already exists when a result event
        // asks for it.
        ProgressDialogFragment.showWithDefaultTag(getFragmentManager());

        Intent intent = new Intent(getActivity(), BlockIntentService.class);
        intent.setAction("BlockIntentService.ACTION_BLOCK_KEY_SAVE");
        // The UUID of the key to block is always sent. The assignment UUID is added only when a
        // key to assign exists.
        intent.putExtra("BlockIntentService.EXTRA_BLOCK_KEY_VERIFIED_ID", keyToBlock.getUuid());
        if (keyToAssign != null) {
            intent.putExtra("BlockIntentService.EXTRA_BLOCK_KEY_ASSIGN_KEY_UUID", keyToAssign.getUuid());
        }
        getActivity().startService(intent);
    }

    private String getQuantityString(int baseResId, int quantity, Object... formatArguments) {
        return getResources().getQuantityString(baseResId, quantity, formatArguments);
    }
}
