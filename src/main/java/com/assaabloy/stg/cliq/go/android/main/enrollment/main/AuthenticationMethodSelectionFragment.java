/*
 * Lets the user pick one enrollment authentication method, phone or email, and asks a background
 * service to apply it. When the view is created it reads mksId, the account id and the allowed
 * methods from the shared wizard state. It then wires one button per method and shows a checkmark
 * and info text for the current choice. Pressing next starts EnrollmentIntentService with the
 * choice behind a progress dialog. A success or failure event, received on the main thread while
 * the fragment is resumed, then either stores the method in wizard state and advances, or shows
 * the error in that dialog.
 */
package com.assaabloy.stg.cliq.go.android.main.enrollment.main;

import android.content.Intent;
import android.os.Bundle;
import androidx.core.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.assaabloy.stg.cliq.android.common.util.EventBusProvider;
import com.assaabloy.stg.cliq.go.android.R;
import app.key.MksId;
import com.assaabloy.stg.cliq.go.android.errors.ErrorMessageCreator;
import com.assaabloy.stg.cliq.go.android.main.ProgressDialogFragment;
import com.assaabloy.stg.cliq.go.android.main.analytics.BehaviourTracker;
import com.assaabloy.stg.cliq.go.android.main.analytics.messages.UserActionEvent;
import com.assaabloy.stg.cliq.go.android.main.enrollment.AuthenticationMethod;
import com.assaabloy.stg.cliq.go.android.main.enrollment.messages.AuthenticationMethodSelectionFailed;
import com.assaabloy.stg.cliq.go.android.main.enrollment.messages.AuthenticationMethodSelectionSucceeded;
import com.assaabloy.stg.cliq.go.android.main.enrollment.services.EnrollmentIntentService;
import com.assaabloy.stg.cliq.go.android.main.wizard.WizardStepFragment;

import java.util.EnumMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AuthenticationMethodSelectionFragment extends WizardStepFragment implements View.OnClickListener {
    public static final String TAG = "AuthenticationMethodSelectionFragment";
    private static final String BEHAVIOUR_TRACKER_EVENT_NAME = "enrolment_select_authentication";

    private String accountId;
    private MksId mksId;
    /**
     * Copied into a set so setUpButton can test membership; a method missing here gets a greyed,
     * disabled button.
     */
    private Set<AuthenticationMethod> availableAuthenticationMethods;
    /**
     * Null until the user taps an enabled button; while null the next step is refused.
     */
    private AuthenticationMethod selectedAuthenticationMethod;
    /**
     * Keyed by method in enum declaration order; holds a checkmark view for every method, even
     * unavailable ones, so markSelectedCheckboxes can hide them all.
     */
    private Map<AuthenticationMethod, View> authenticationMethodCheckboxes;
    /**
     * String resource ids shown in infoText when the matching method is selected.
     */
    private Map<AuthenticationMethod, Integer> authenticationMethodExtraText;
    private TextView infoText;

    public AuthenticationMethodSelectionFragment() {
        super(TAG);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        BehaviourTracker.trackAppView(getActivity(), BEHAVIOUR_TRACKER_EVENT_NAME);

        View rootView = inflater.inflate(R.layout.fragment_enrollment_select_authentication, container, false);

        // These values were stored by earlier wizard steps under the keys declared in
        // EnrollmentActivity, and are later forwarded to the service.
        mksId = (MksId) getWizardStateHandler().get(EnrollmentActivity.ARGS_MKS_ID);
        accountId = (String) getWizardStateHandler().get(EnrollmentActivity.ARGS_ACCOUNT_ID);
        availableAuthenticationMethods = new HashSet<>(getWizardStateHandler()
                .<AuthenticationMethod>getList(EnrollmentActivity.ARGS_AVAILABLE_AUTHENTICATION_METHODS));

        infoText = (TextView) rootView.findViewById(R.id.enrollment_select_authentication_method_info);

        // Must run before markSelectedCheckboxes, which iterates the maps built here; with nothing
        // selected yet every checkmark ends up invisible.
        setUpCheckboxes(rootView);
        markSelectedCheckboxes();

        updateNextButton();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered only between onResume and onPause, so result events are handled only while
        // this step is in the foreground.
        EventBusProvider.register(this);
    }

    @Override
    public void onPause() {
        EventBusProvider.unregister(this);
        super.onPause();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(AuthenticationMethodSelectionSucceeded event) {
        logger.debug(String.format("onEvent(event=[%s])", event));

        // The dialog is looked up by its default tag and may be gone, so the null check keeps a
        // late event from failing.
        ProgressDialogFragment progressDialog = ProgressDialogFragment.findDialogWithDefaultTag(getFragmentManager());
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        BehaviourTracker.trackEvent(getActivity(), new UserActionEvent(BEHAVIOUR_TRACKER_EVENT_NAME, "result", 1L));

        // Stores the chosen method in wizard state before advancing, so later steps can read it.
        goToNextStep();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(AuthenticationMethodSelectionFailed event) {
        logger.debug(String.format("onEvent(event=[%s])", event));

        // The error code is turned into a readable message and shown inside the existing progress
        // dialog instead of a separate alert.
        ProgressDialogFragment progressDialog = ProgressDialogFragment.findDialogWithDefaultTag(getFragmentManager());
        if (progressDialog != null) {
            String errorMessage = new ErrorMessageCreator().getErrorMessage(getActivity(), event.getErrorCode());
            progressDialog.showFailure(errorMessage);
        }

        BehaviourTracker.trackEvent(getActivity(), new UserActionEvent(BEHAVIOUR_TRACKER_EVENT_NAME, "result", -1L));

        // The selection is kept, so the user can press next again to retry.
        updateNextButton();
    }

    @Override
    public int getStepTitleResourceId() {
        return R.string.enrolment_select_method_header;
    }

    @Override
    public void wantsToGoToNextStep() {
        // A second guard besides isStepReadyForNext: with no choice, pressing next does nothing.
        if (isAuthenticationMethodSelected()) {
            selectAuthenticationMethod();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Removes every menu item the host added, so this step shows an empty options menu.
        menu.clear();
    }

    @Override
    public void onClick(View view) {
        // Only buttons of available methods get this listener. For example, tapping the email
        // button sets EMAIL, shows its checkmark and email info text, hides the phone checkmark
        // and refreshes next.
        switch (view.getId()) {
            case R.id.enrollment_select_authentication_phone_button:
                selectedAuthenticationMethod = AuthenticationMethod.PHONE;
                markSelectedCheckboxes();
                updateNextButton();
                break;
            case R.id.enrollment_select_authentication_email_button:
                selectedAuthenticationMethod = AuthenticationMethod.EMAIL;
                markSelectedCheckboxes();
                updateNextButton();
                break;
        }
    }

    private void goToNextStep() {
        getWizardStateHandler().set(EnrollmentActivity.ARGS_AUTHENTICATION_METHOD, selectedAuthenticationMethod);
        getWizardStepsHandler().goToNextStep();
    }

    private void setUpCheckboxes(View rootView) {
        authenticationMethodCheckboxes = new EnumMap<>(AuthenticationMethod.class);
        authenticationMethodExtraText = new EnumMap<>(AuthenticationMethod.class);

        setUpButton(rootView, AuthenticationMethod.PHONE, R.id.enrollment_select_authentication_phone_button,
                R.id.enrollment_select_authentication_phone_checkbox, R.string.enrolment_select_method_info_phone);
        setUpButton(rootView, AuthenticationMethod.EMAIL, R.id.enrollment_select_authentication_email_button,
                R.id.enrollment_select_authentication_email_checkbox, R.string.enrolment_select_method_info_email);
    }

    private void setUpButton(View rootView, AuthenticationMethod authenticationMethod, int buttonResourceId, int checkBoxId, int infoStringResId) {
        View view = rootView.findViewById(buttonResourceId);
        // An unavailable method's button gets no click listener, so onClick never sees its id.
        if (availableAuthenticationMethods.contains(authenticationMethod)) {
            view.setOnClickListener(this);
            view.setEnabled(true);
        } else {
            view.setBackgroundColor(getColor(R.color.disabled_sections_greyed_out));
            view.setEnabled(false);
        }

        // The checkmark is registered whether or not the method is available, keeping both maps
        // complete for markSelectedCheckboxes.
        TextView checkbox = (TextView) rootView.findViewById(checkBoxId);
        authenticationMethodCheckboxes.put(authenticationMethod, checkbox);
        authenticationMethodExtraText.put(authenticationMethod, infoStringResId);
    }

    /**
     * Exactly one checkmark becomes visible, or none when nothing is selected.
     */
    private void markSelectedCheckboxes() {
        for (AuthenticationMethod authenticationMethod : authenticationMethodCheckboxes.keySet()) {
            if (authenticationMethod == selectedAuthenticationMethod) {
                showCheckbox(authenticationMethod);
            } else {
                hideCheckbox(authenticationMethod);
            }
        }
    }

    private void showCheckbox(AuthenticationMethod authenticationMethod) {
        authenticationMethodCheckboxes.get(authenticationMethod).setVisibility(View.VISIBLE);
        // infoText is only set here, so it keeps its layout text until the first selection.
        infoText.setText(authenticationMethodExtraText.get(authenticationMethod));
    }

    private void hideCheckbox(AuthenticationMethod authenticationMethod) {
        authenticationMethodCheckboxes.get(authenticationMethod).setVisibility(View.INVISIBLE);
    }

    private boolean isAuthenticationMethodSelected() {
        return selectedAuthenticationMethod != null;
    }

    private void selectAuthenticationMethod() {
        // The dialog is shown under the default tag that both onEvent handlers look up to dismiss
        // it or show a failure.
        ProgressDialogFragment.showWithDefaultTag(getFragmentManager());
        Intent intent = new Intent(getActivity(), EnrollmentIntentService.class);
        intent.setAction("EnrollmentIntentService.ACTION_SELECT_AUTHENTICATION_METHOD");
        intent.putExtra("EnrollmentIntentService.EXTRA_MKS_ID", mksId);
        intent.putExtra("EnrollmentIntentService.EXTRA_ACCOUNT_ID", accountId);
        intent.putExtra("EnrollmentIntentService.EXTRA_AUTHENTICATION_METHOD", selectedAuthenticationMethod);
        getActivity().startService(intent);
    }

    private void updateNextButton() {
        getWizardStepsHandler().refreshNextButton();
    }

    @Override
    public boolean isStepReadyForNext() {
        return isAuthenticationMethodSelected();
    }

    private int getColor(int color) {
        return ContextCompat.getColor(getActivity(), color);
    }
}
