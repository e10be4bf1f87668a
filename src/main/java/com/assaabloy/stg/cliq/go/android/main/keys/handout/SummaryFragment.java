/*
 * Final hand-out wizard step: it shows a read-only summary of the choices that earlier steps
 * stored in wizard state and, on next, sends them to HandoutIntentService. onCreateView reads the
 * key UUID, name, validity, schedule and access UUIDs from wizard state, and the key's marking
 * from the repository. wantsToGoToNextStep shows a progress dialog and starts the service. The
 * step advances only when a HandoutSucceeded event arrives on the event bus; the progress dialog
 * then shows a saved message, and its callback sets the activity result to OK and moves the wizard
 * on.
 */
package com.assaabloy.stg.cliq.go.android.main.keys.handout;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.assaabloy.stg.cliq.android.common.util.CollectionUtil;
import com.assaabloy.stg.cliq.android.common.util.EventBusProvider;
import com.assaabloy.stg.cliq.go.android.R;
import com.assaabloy.stg.cliq.go.android.dataprovider.KeyRepositoryFactory;
import com.assaabloy.stg.cliq.go.android.dataprovider.Repository;
import com.assaabloy.stg.cliq.go.android.domain.KeyDto;
import com.assaabloy.stg.cliq.go.android.domain.Validity;
import com.assaabloy.stg.cliq.go.android.domain.ValidityTuple;
import com.assaabloy.stg.cliq.go.android.domain.schedule.Schedule;
import com.assaabloy.stg.cliq.go.android.main.ProgressDialogFragment;
import com.assaabloy.stg.cliq.go.android.main.analytics.BehaviourTracker;
import com.assaabloy.stg.cliq.go.android.main.keys.handout.messages.HandoutSucceeded;
import com.assaabloy.stg.cliq.go.android.main.keys.handout.services.HandoutIntentService;
import com.assaabloy.stg.cliq.go.android.main.util.KeyValidityUtil;
import com.assaabloy.stg.cliq.go.android.main.wizard.WizardStateHandler;
import com.assaabloy.stg.cliq.go.android.main.wizard.WizardStepFragment;

import java.io.Serializable;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SummaryFragment extends WizardStepFragment {
    public static final String TAG = "SummaryFragment";
    private static final String BEHAVIOUR_TRACKER_EVENT_NAME = "handout_summary";

    /**
     * Loaded in onCreateView; saveHandoutToServer reads its UUID, so the view must have been
     * created before next is pressed.
     */
    private KeyDto keyToHandout;

    public SummaryFragment() {
        super(TAG);
    }

    @Override
    public void onResume() {
        super.onResume();
        // registerIfNotRegistered prevents a second registration on repeated resumes;
        // unregistering happens only in onDestroy, so events also reach this fragment while it is
        // paused.
        EventBusProvider.registerIfNotRegistered(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        BehaviourTracker.trackAppView(getActivity(), BEHAVIOUR_TRACKER_EVENT_NAME);
        View rootView = inflater.inflate(R.layout.fragment_handout_summary, container, false);

        String keyUuid = (String) getWizardStateHandler().get("KeyHandOutActivity.ARG_KEY_UUID_TO_HANDOUT");
        keyToHandout = getKeyRepository().get(keyUuid);

        TextView keyNameToHandout = (TextView) rootView.findViewById(R.id.key_to_handout_name);
        TextView keyMarking = (TextView) rootView.findViewById(R.id.key_to_handout_marking);
        // The name shown is the one entered earlier in the wizard, while the marking comes from
        // the repository record.
        keyNameToHandout.setText((String) getWizardStateHandler().get("KeyHandOutActivity.ARG_KEY_NAME_TO_HANDOUT"));
        keyMarking.setText(keyToHandout.getMarking());

        Validity validity = (Validity) getWizardStateHandler().get("KeyHandOutActivity.ARG_VALIDITY");
        TextView validityTextView = (TextView) rootView.findViewById(R.id.key_to_handout_validity);
        validityTextView.setText(getValidityText(validity));

        Schedule schedule = (Schedule) getWizardStateHandler().get("KeyHandOutActivity.ARG_SCHEDULE");
        TextView scheduleTextView = (TextView) rootView.findViewById(R.id.key_to_handout_schedule);
        scheduleTextView.setText(getPendingScheduleString(schedule));

        TextView accessesTextView = (TextView) rootView.findViewById(R.id.key_to_handout_access);
        // The plural resource picks its form from the count, e.g. one access UUID gives the
        // singular text and three give the plural; the count is also passed as text for the
        // placeholder.
        int numAccesses = getWizardStateHandler().getList("KeyHandOutActivity.ARG_ACCESS_UUIDS").size();
        accessesTextView.setText(getResources().getQuantityString(R.plurals.hand_out_summary_num_cylinder_accesses, numAccesses, String.valueOf(numAccesses)));

        return rootView;
    }

    private String getPendingScheduleString(Schedule schedule) {
        // Three cases: no intervals gives the "no periods" text, a full-week schedule gives the
        // "off" text, and otherwise the number of intervals is shown, e.g. a schedule with 3
        // intervals shows "3".
        return schedule.isEmpty() ? getString(R.string.key_schedule_no_periods) : (schedule.isFullWeekSchedule() ?
                getString(R.string.key_schedule_off) : String.valueOf(schedule.size()));
    }

    private static String getValidityText(Validity validity) {
        // The chosen validity is paired with Validity.NEVER as the first element of the tuple,
        // then formatted by getReadableDesiredValidity.
        ValidityTuple validityTuple = new ValidityTuple(Validity.NEVER, validity);

        return KeyValidityUtil.getReadableDesiredValidity(validityTuple);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Removes every item, including any added by the superclass, so this step shows no options
        // menu entries.
        menu.clear();
    }

    @Override
    public int getStepTitleResourceId() {
        return R.string.generic_summary;
    }

    @Override
    public void wantsToGoToNextStep() {
        saveHandoutToServer();
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(HandoutSucceeded event) {
        logger.debug(String.format("onEvent(event=[%s])", event));
        ProgressDialogFragment progressDialog = ProgressDialogFragment.findDialogWithDefaultTag(getFragmentManager());

        progressDialog.showSaved(getResources().getString(R.string.generic_saving_succeeded), new ProgressDialogFragment.SuccessCallback() {
            @Override
            public void success() {
                // The result is set to OK and the wizard advances only after the saved message's
                // callback fires.
                getActivity().setResult(Activity.RESULT_OK);
                getWizardStepsHandler().goToNextStep();
            }
        });
    }

    private void saveHandoutToServer() {
        // Shown under the default tag so that onEvent can find this dialog again.
        ProgressDialogFragment.showWithDefaultTag(getFragmentManager());

        Intent intent = new Intent(getActivity(), HandoutIntentService.class);
        // The action and extras are the service's input; the access UUID list goes through
        // CollectionUtil.toSerializableList before putStringArrayListExtra.
        intent.setAction("ACTION_HANDOUT_KEY_SAVE");
        intent.putExtra("EXTRA_KEY_UUID", keyToHandout.getUuid());
        WizardStateHandler wizardStateHandler = getWizardStateHandler();
        intent.putExtra("EXTRA_KEY_NAME_TO_HANDOUT", (Serializable) wizardStateHandler.get("KeyHandOutActivity.ARG_KEY_NAME_TO_HANDOUT"));
        intent.putExtra("EXTRA_VALIDITY", (Serializable) wizardStateHandler.get("KeyHandOutActivity.ARG_VALIDITY"));
        intent.putExtra("EXTRA_SCHEDULE", (Serializable) wizardStateHandler.get("KeyHandOutActivity.ARG_SCHEDULE"));
        intent.putStringArrayListExtra("EXTRA_ACCESS_UUIDS",
                CollectionUtil.toSerializableList(wizardStateHandler.getList("KeyHandOutActivity.ARG_ACCESS_UUIDS")));
        getActivity().startService(intent);
    }

    @Override
    public void onDestroy() {
        EventBusProvider.unregister(this);
        super.onDestroy();
    }

    /**
     * Creates a new repository on each call instead of keeping one in a field.
     */
    public Repository<KeyDto> getKeyRepository() {
        return KeyRepositoryFactory.create();
    }
}
