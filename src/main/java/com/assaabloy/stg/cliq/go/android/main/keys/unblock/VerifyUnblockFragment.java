/*
 * A read-only confirmation step shows the key about to be unblocked, with an explanatory body
 * built from two string resources separated by a blank line. On each onCreateView it reads the
 * key's uuid from wizard state, loads the key from the repository and fills in its marking,
 * display name and icon, coloured through KeyUtil. It has no selection or saved state of its own.
 */
package com.assaabloy.stg.cliq.go.android.main.keys.unblock;

import android.os.Bundle;
import androidx.core.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.assaabloy.stg.cliq.go.android.R;
import com.assaabloy.stg.cliq.go.android.dataprovider.KeyRepositoryFactory;
import com.assaabloy.stg.cliq.go.android.dataprovider.Repository;
import com.assaabloy.stg.cliq.go.android.domain.KeyDto;
import com.assaabloy.stg.cliq.go.android.main.analytics.BehaviourTracker;
import com.assaabloy.stg.cliq.go.android.main.util.KeyUtil;
import com.assaabloy.stg.cliq.go.android.main.wizard.WizardStepFragment;

public class VerifyUnblockFragment extends WizardStepFragment {
    public static final String TAG = "VerifyUnblockFragment";

    private final Repository<KeyDto> keyRepository = KeyRepositoryFactory.create();

    /**
     * Analytics view name, reported each time onCreateView runs.
     */
    private static final String BEHAVIOUR_TRACKER_EVENT_NAME = "verify_key_to_block";

    public VerifyUnblockFragment() {
        super(TAG);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        logger.debug(String.format("onCreateView(inflater=[%s], container=[%s], savedInstanceState=[%s])",
                inflater, container, savedInstanceState));

        BehaviourTracker.trackAppView(getActivity(), BEHAVIOUR_TRACKER_EVENT_NAME);

        View rootView = inflater.inflate(R.layout.fragment_unblock_verify_key, container, false);

        TextView text = (TextView)rootView.findViewById(R.id.verify_verify_key_info_body);
        // Each %n is the platform line separator, so two of them put a blank line between the two
        // body parts.
        text.setText(String.format("%s%n%n%s", getString(R.string.block_key_unblock_verify_body_part_2), getString(R.string.block_key_unblock_verify_body_part_3)));

        // The key is loaded without a null check, so the uuid in wizard state must resolve to a
        // key.
        KeyDto keyDto = getKeyToUnblock();

        TextView marking = (TextView) rootView.findViewById(R.id.key_to_assign_marking);
        marking.setText(keyDto.getMarking());
        marking.setTextColor(getColor(KeyUtil.getMarkingColorResId(keyDto)));

        TextView name = (TextView) rootView.findViewById(R.id.key_to_assign_name);
        name.setText(KeyUtil.getDisplayName(keyDto));
        name.setTextColor(getColor(KeyUtil.getNameColorResId(keyDto)));

        TextView keyIcon = (TextView) rootView.findViewById(R.id.icon);
        // Only the left drawable is set; zero for the other three sides leaves them without a
        // drawable.
        keyIcon.setCompoundDrawablesWithIntrinsicBounds(KeyUtil.INSTANCE.getIconResId(keyDto), 0, 0, 0);
        keyIcon.setTextColor(getColor(KeyUtil.getIconColorResId(keyDto)));

        return rootView;
    }

    @Override
    public int getStepTitleResourceId() {
        return R.string.block_key_verify_header;
    }

    /**
     * Resolves a colour resource against the activity, so it must be called while the fragment is
     * attached.
     */
    private int getColor(int resId) {
        return ContextCompat.getColor(getActivity(), resId);
    }

    /**
     * Uses the same wizard-state entry as the other unblock steps, so all of them show the same
     * key.
     */
    private KeyDto getKeyToUnblock() {
        String keyToUnblockUuid = (String) getWizardStateHandler().get("UnblockKeyActivity.ARG_KEY_TO_UNBLOCK");
        return keyRepository.get(keyToUnblockUuid);
    }
}
