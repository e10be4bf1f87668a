/*
 * Shows the key chosen for blocking so the user can confirm it, using its marking, name, icon
 * image and colors. The wizard may skip this step when blocking the key would affect no cylinders.
 */
package com.assaabloy.stg.cliq.go.android.main.keys.block;

import android.os.Bundle;
import androidx.core.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.lifecycle.ViewModel;

import com.assaabloy.stg.cliq.go.android.R;
import com.assaabloy.stg.cliq.go.android.dataprovider.KeyRepositoryFactory;
import com.assaabloy.stg.cliq.go.android.dataprovider.Repository;
import com.assaabloy.stg.cliq.go.android.domain.KeyDto;
import com.assaabloy.stg.cliq.go.android.main.analytics.BehaviourTracker;
import com.assaabloy.stg.cliq.go.android.main.util.AffectedCylindersCalculator;
import com.assaabloy.stg.cliq.go.android.main.util.KeyUtil;
import com.assaabloy.stg.cliq.go.android.main.wizard.WizardStepFragment;

public class VerifyBlockFragment extends WizardStepFragment {

    public static final String TAG = "VerifyBlockFragment";
    private static final String BEHAVIOUR_TRACKER_EVENT_NAME = "verify_key_to_block";

    private final Repository<KeyDto> keyRepository = KeyRepositoryFactory.create();

    public VerifyBlockFragment() {
        super(TAG);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        logger.debug(String.format("onCreateView(inflater=[%s], container=[%s], savedInstanceState=[%s])", inflater, container, savedInstanceState));
        BehaviourTracker.trackAppView(getActivity(), BEHAVIOUR_TRACKER_EVENT_NAME);

        View rootView = inflater.inflate(R.layout.fragment_block_verify_key, container, false);

        // Reads the key's UUID from the shared wizard state under the same key that
        // SummaryFragment uses.
        String key = (String) getWizardStateHandler().get("BlockKeyActivity.ARG_KEY_TO_BLOCK");
        KeyDto keyDto = keyRepository.get(key);

        TextView markingTextView = (TextView) rootView.findViewById(R.id.fragment_block_verify_key_to_be_blocked_marking);
        markingTextView.setText(keyDto.getMarking());
        markingTextView.setTextColor(getColor(KeyUtil.getMarkingColorResId(keyDto)));

        TextView nameTextView = (TextView) rootView.findViewById(R.id.fragment_block_verify_key_to_be_blocked_name);
        nameTextView.setText(KeyUtil.getDisplayName(keyDto));
        nameTextView.setTextColor(getColor(KeyUtil.getNameColorResId(keyDto)));

        TextView keyIcon = (TextView) rootView.findViewById(R.id.fragment_block_verify_key_to_be_blocked_icon);
        // This step also sets the icon image, not only its color.
        keyIcon.setCompoundDrawablesWithIntrinsicBounds(KeyUtil.INSTANCE.getIconResId(keyDto), 0, 0, 0);
        keyIcon.setTextColor(getColor(KeyUtil.getIconColorResId(keyDto)));

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        logger.debug("onResume()");
        // Makes the wizard recompute the Next button each time this step comes back to the
        // foreground.
        getWizardStepsHandler().refreshNextButton();
    }

    @Override
    public boolean shouldAutoSkipStep(ViewModel viewModel) {
        // Reloads the key from wizard state on its own instead of relying on onCreateView, so this
        // check works without this step's view.
        String keyToBlockUuid = (String)getWizardStateHandler().get("BlockKeyActivity.ARG_KEY_TO_BLOCK");
        KeyDto keyToBlock = keyRepository.get(keyToBlockUuid);

        final AffectedCylindersCalculator affectedCylindersCalculator = new AffectedCylindersCalculator();
        boolean someCylinderAffected = affectedCylindersCalculator.isAnyAffectedCylindersForBlocking(keyToBlock);

        // Returns true, meaning skip, when no cylinder is affected. For example, a key with no
        // affected cylinders never shows this verify step.
        return !someCylinderAffected;
    }

    @Override
    public int getStepTitleResourceId() {
        return R.string.block_key_verify_header;
    }

    private int getColor(int resId) {
        // Resolves the color through the host activity, so this needs the fragment to be attached.
        return ContextCompat.getColor(getActivity(), resId);
    }
}
