/*
 * Wizard step that shows the chosen key's name and marking plus the reset choice, then submits the
 * hand-in when the user presses Next. It reads the key UUID and reset flag that the earlier steps
 * stored in the wizard state, sends them to HandinIntentService, and waits on the event bus for
 * HandinSucceeded. The step sets RESULT_OK and advances only after that event and the progress
 * dialog's success callback, so pressing Next does not move on by itself.
 */
package com.assaabloy.stg.cliq.go.android.main.keys.handin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.assaabloy.stg.cliq.android.common.util.EventBusProvider;
import com.assaabloy.stg.cliq.go.android.R;
import com.assaabloy.stg.cliq.go.android.dataprovider.KeyRepositoryFactory;
import com.assaabloy.stg.cliq.go.android.dataprovider.Repository;
import com.assaabloy.stg.cliq.go.android.domain.KeyDto;
import com.assaabloy.stg.cliq.go.android.main.ProgressDialogFragment;
import com.assaabloy.stg.cliq.go.android.main.analytics.BehaviourTracker;
import com.assaabloy.stg.cliq.go.android.main.keys.handin.messages.HandinSucceeded;
import com.assaabloy.stg.cliq.go.android.main.keys.handin.services.HandinIntentService;
import com.assaabloy.stg.cliq.go.android.main.util.AssaAbloyFontHelper;
import com.assaabloy.stg.cliq.go.android.main.wizard.WizardStepFragment;

import java.io.Serializable;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SummaryFragment extends WizardStepFragment {
    public static final String TAG = "SummaryFragment";

    private static final int RESET = 1;
    private static final int DONT_RESET = 0;
    private static final String BEHAVIOUR_TRACKER_EVENT_NAME = "handin_summary";
    private final Repository<KeyDto> keyRepository = KeyRepositoryFactory.create();
    /**
     * Loaded in onCreateView and read again when submitting, so onCreateView must run before
     * wantsToGoToNextStep.
     */
    private KeyDto keyToHandin;

    public SummaryFragment() {
        super(TAG);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered on resume and unregistered only in onDestroy, so the subscription stays in
        // place while the fragment is paused.
        EventBusProvider.registerIfNotRegistered(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        BehaviourTracker.trackAppView(getActivity(), BEHAVIOUR_TRACKER_EVENT_NAME);

        View rootView = inflater.inflate(R.layout.fragment_handin_summary, container, false);

        String keyToHandinUuid = getWizardStateHandler().get("KeyHandInActivity.ARG_KEY_UUID_TO_HANDIN");
        // The UUID comes from the key-selection step, and the key is looked up in the repository
        // to get its displayed name and marking.
        keyToHandin = keyRepository.get(keyToHandinUuid);

        TextView keyName = (TextView) rootView.findViewById(R.id.key_to_handin_name);
        TextView keyMarking = (TextView) rootView.findViewById(R.id.key_to_handin_marking);
        TextView iconReset = (TextView) rootView.findViewById(R.id.icon_reset);
        TextView warningReset = (TextView) rootView.findViewById(R.id.icon_warning);
        View insertKeyWarning = rootView.findViewById(R.id.insert_key_warning);

        keyName.setText(keyToHandin.getName());
        keyMarking.setText(keyToHandin.getMarking());

        // This flag, written by the reset step, picks the branch below.
        boolean willReset = getWizardStateHandler().get("KeyHandInActivity.ARG_KEY_UUID_RESET");
        String[] stringArray = getActivity().getResources().getStringArray(R.array.reset_values);
        TextView reset = (TextView) rootView.findViewById(R.id.handin_reset);

        if (willReset) {
            // Indexes the same array as the reset step's rows, so true shows entry 1 (reset) and
            // false shows entry 0 (keep); the warning icon and insert-key notice appear only for a
            // reset.
            reset.setText(stringArray[RESET]);
            iconReset.setText(R.string.icon_trash);
            warningReset.setText(R.string.icon_exclamation_triangle);
            insertKeyWarning.setVisibility(View.VISIBLE);
            AssaAbloyFontHelper.applyCliqFont(iconReset);
        } else {
            reset.setText(stringArray[DONT_RESET]);
            iconReset.setText(R.string.icon_fa_bookmark);
            insertKeyWarning.setVisibility(View.INVISIBLE);
            AssaAbloyFontHelper.applyFontAwesome(iconReset);
        }
        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clearing the menu leaves this step with no options.
        menu.clear();
    }

    @Override
    public int getStepTitleResourceId() {
        return R.string.generic_summary;
    }

    @Override
    public void wantsToGoToNextStep() {
        // Submitting replaces the normal advance; the step moves on only from onEvent.
        saveHandinToServer();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(HandinSucceeded event) {
        logger.debug(String.format("onEvent(event=[%s])", event));
        // Finds the dialog that saveHandinToServer showed, through the shared default tag.
        ProgressDialogFragment progressDialog = ProgressDialogFragment.findDialogWithDefaultTag(getFragmentManager());
        progressDialog.showSaved(getString(R.string.generic_saving_succeeded), new ProgressDialogFragment.SuccessCallback() {
            @Override
            public void success() {
                // RESULT_OK tells the calling activity that the hand-in was saved.
                getActivity().setResult(Activity.RESULT_OK);
                getWizardStepsHandler().goToNextStep();
            }
        });
    }

    @Override
    public void onDestroy() {
        EventBusProvider.unregister(this);
        super.onDestroy();
    }

    private void saveHandinToServer() {
        // Shown under the default tag so onEvent can find it later.
        ProgressDialogFragment.showWithDefaultTag(getFragmentManager());
        Intent intent = new Intent(getActivity(), HandinIntentService.class);
        intent.setAction("HandinIntentService.ACTION_HANDOUT_KEY_SAVE");
        intent.putExtra("HandinIntentService.EXTRA_KEY_UUID", keyToHandin.getUuid());
        // The reset flag goes to the service as a Serializable extra, taken directly from the
        // wizard state.
        intent.putExtra("HandinIntentService.EXTRA_RESET_KEY", getWizardStateHandler().<Serializable>get("KeyHandInActivity.ARG_KEY_UUID_RESET"));
        getActivity().startService(intent);
    }

}
