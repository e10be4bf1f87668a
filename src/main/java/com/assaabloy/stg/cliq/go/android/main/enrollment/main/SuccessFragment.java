/*
 * Final wizard step that shows a checkmark confirming enrollment, clears the options menu and
 * refuses navigation back to earlier steps. It logs its lifecycle calls and records an analytics
 * view when its layout is created.
 */
package com.assaabloy.stg.cliq.go.android.main.enrollment.main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.assaabloy.stg.cliq.go.android.R;
import com.assaabloy.stg.cliq.go.android.main.analytics.BehaviourTracker;
import com.assaabloy.stg.cliq.go.android.main.wizard.WizardStepFragment;

public class SuccessFragment extends WizardStepFragment {
    public static final String TAG = "SuccessFragment";
    private static final String BEHAVIOUR_TRACKER_EVENT_NAME = "enrolment_license_agreement";

    public SuccessFragment() {
        super(TAG);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        logger.debug(String.format("onCreateView(inflater=[%s], container=[%s], savedInstanceState=[%s])",
                                   inflater, container, savedInstanceState));

        BehaviourTracker.trackAppView(getActivity(), BEHAVIOUR_TRACKER_EVENT_NAME);

        View view = inflater.inflate(R.layout.fragment_enrollment_success, container, false);
        TextView checkmark = (TextView) view.findViewById(R.id.success_checkmark);
        // The checkmark is drawn by setting a text resource on a TextView, not by an image.
        checkmark.setText(R.string.icon_confirm);

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        logger.debug(String.format("onCreateOptionsMenu(menu=[%s], inflater=[%s])", menu, inflater));

        // Clears every item so this screen shows no options menu.
        menu.clear();
    }

    @Override
    public int getStepTitleResourceId() {
        return R.string.enrolment_done_header;
    }

    @Override
    public boolean isPreviousStepAllowed() {
        return false;
    }
}
