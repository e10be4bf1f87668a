/*
 * Wizard step in which the user types an activation code. A non-blank code is parsed into an
 * ActivationCodeDto, a progress dialog is shown and EnrollmentIntentService is started with the
 * activate action. The outcome comes back as event-bus events handled on the main thread. Success
 * stores the account id, MKS id and usable authentication methods in the wizard state and advances
 * the wizard, while failures show an error in the same progress dialog. Validation must set the
 * activationCode field before activate runs, because the success handler reads its MKS id. A
 * success that arrives after the state is saved is parked and replayed from onResume.
 */
package com.assaabloy.stg.cliq.go.android.main.enrollment.main;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.assaabloy.stg.cliq.android.common.util.EventBusProvider;
import com.assaabloy.stg.cliq.go.android.R;
import client.backend.HttpResponseCode;
import com.assaabloy.stg.cliq.go.android.domain.enrollment.ActivationCodeDto;
import com.assaabloy.stg.cliq.go.android.domain.enrollment.ActivationResponseDto;
import com.assaabloy.stg.cliq.go.android.errors.ErrorMessageCreator;
import com.assaabloy.stg.cliq.go.android.main.ProgressDialogFragment;
import com.assaabloy.stg.cliq.go.android.main.analytics.BehaviourTracker;
import com.assaabloy.stg.cliq.go.android.main.analytics.messages.UserActionEvent;
import com.assaabloy.stg.cliq.go.android.main.enrollment.AuthenticationMethod;
import com.assaabloy.stg.cliq.go.android.main.enrollment.messages.ActivationFailed;
import com.assaabloy.stg.cliq.go.android.main.enrollment.messages.ActivationSucceeded;
import com.assaabloy.stg.cliq.go.android.main.enrollment.messages.MksDirectoryFailed;
import com.assaabloy.stg.cliq.go.android.main.enrollment.services.EnrollmentIntentService;
import com.assaabloy.stg.cliq.go.android.main.util.AfterTextChangedWatcher;
import com.assaabloy.stg.cliq.go.android.main.wizard.WizardStepFragment;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ActivationFragment extends WizardStepFragment {

    public static final String TAG = ActivationFragment.class.getSimpleName();

    private static final String BEHAVIOUR_TRACKER_EVENT_NAME = "enrolment_activate";

    private EditText activationCodeEditText;
    /**
     * Parsed code from the last successful validation; the success handler reads it again for its
     * MKS id.
     */
    private ActivationCodeDto activationCode;
    /**
     * Success event held back while the fragment state is saved; it is cleared and replayed in
     * onResume.
     */
    private ActivationSucceeded pendingActivationSucceeded;

    public ActivationFragment() {
        super(TAG);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registration spans onCreate to onDestroy, so result events are still delivered while the
        // fragment is paused or stopped.
        EventBusProvider.registerIfNotRegistered(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        logger.debug("onResume()");

        showSoftKeyboard(activationCodeEditText);
        if (pendingActivationSucceeded != null) {
            // The field is cleared before the call, so if onEvent parks the event again it stays
            // parked instead of being wiped afterwards.
            final ActivationSucceeded event = pendingActivationSucceeded;
            pendingActivationSucceeded = null;
            onEvent(event);
        }
    }

    @Override
    public void onPause() {
        logger.debug("onPause()");

        hideSoftKeyboard(activationCodeEditText);

        super.onPause();
    }

    private void showSoftKeyboard(View view) {
        if (view.requestFocus()) {
            getInputMethodService().showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    private void hideSoftKeyboard(View view) {
        // Flags 0 means the keyboard is hidden whether it was shown implicitly or explicitly.
        getInputMethodService().hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    private InputMethodManager getInputMethodService() {
        return (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    @Override
    public void onDestroy() {
        EventBusProvider.unregister(this);
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ActivationSucceeded event) {
        logger.debug(String.format("onEvent(event=[%s])", event));
        // After the state is saved no fragment transaction may run; onResume takes the result then.
        if (isStateSaved()) {
            pendingActivationSucceeded = event;
            return;
        }
        ActivationResponseDto activationResponse = event.getResponse();
        String accountId = activationResponse.getAccountId();
        List<String> loadedAvailableAuthenticationMethods = activationResponse.getAuthenticationMethods();

        // Unknown names are dropped: a response listing "PHONE", "sms" and "email" yields [PHONE,
        // EMAIL], and a list with no known names yields an empty list.
        ArrayList<AuthenticationMethod> availableAuthenticationMethods = new ArrayList<>();
        for (String authenticationMethodString : loadedAvailableAuthenticationMethods) {
            AuthenticationMethod authenticationMethod = AuthenticationMethod.fromString(authenticationMethodString);
            if (authenticationMethod != null) {
                availableAuthenticationMethods.add(authenticationMethod);
            }
        }

        // The dialog found here is the one that activate showed under the default tag.
        ProgressDialogFragment progressDialog = ProgressDialogFragment.findDialogWithDefaultTag(getFragmentManager());
        progressDialog.dismiss();
        // Analytics result 1 marks success; the failure handlers send -1.
        BehaviourTracker.trackEvent(getActivity(), new UserActionEvent(BEHAVIOUR_TRACKER_EVENT_NAME, "result", 1L));

        // These keys form the wizard state read by later steps; AuthenticationFragment reads
        // ARGS_ACCOUNT_ID and ARGS_MKS_ID under the same names.
        getWizardStateHandler().set("ARGS_ACCOUNT_ID", accountId);
        getWizardStateHandler().set("ARGS_MKS_ID", activationCode.getMksId());
        getWizardStateHandler().set("ARGS_AVAILABLE_AUTHENTICATION_METHODS", availableAuthenticationMethods);
        getWizardStepsHandler().goToNextStep();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ActivationFailed event) {
        logger.debug(String.format("onEvent(event=[%s])", event));
        ProgressDialogFragment progressDialog = ProgressDialogFragment.findDialogWithDefaultTag(getFragmentManager());

        String errorMessage;
        // Codes are compared as integers. Any response whose code equals FORBIDDEN's means the
        // activation code was rejected and gets the dedicated message, and every other failure is
        // mapped from the event's error code.
        if(HttpResponseCode.FORBIDDEN.getCode() == event.getHttpResponseCode().getCode()) {
            errorMessage = getString(R.string.enrolment_activation_code_error_invalid);
        }
        else {
            errorMessage = new ErrorMessageCreator().getErrorMessage(getActivity(), event.getErrorCode());
        }
        progressDialog.showFailure(errorMessage);
        BehaviourTracker.trackEvent(getActivity(), new UserActionEvent(BEHAVIOUR_TRACKER_EVENT_NAME, "result", -1L));
        // Refreshes the wizard's next button after the failure, as the text watcher does, so the
        // step stays usable for another try.
        updateNextButton();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(MksDirectoryFailed event) {
        logger.debug(String.format("onEvent(event=[%s])", event));
        // Same dialog and -1 analytics as an activation failure, but the message always comes from
        // the error code and the next button is not refreshed.
        ProgressDialogFragment progressDialog = ProgressDialogFragment.findDialogWithDefaultTag(getFragmentManager());
        String errorMessage = new ErrorMessageCreator().getErrorMessage(getActivity(), event.getErrorCode());
        progressDialog.showFailure(errorMessage);
        BehaviourTracker.trackEvent(getActivity(),new UserActionEvent(BEHAVIOUR_TRACKER_EVENT_NAME, "result", -1L));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        BehaviourTracker.trackAppView(getActivity(), BEHAVIOUR_TRACKER_EVENT_NAME);

        View rootView = inflater.inflate(R.layout.fragment_enrollment_activate, container, false);

        activationCodeEditText = (EditText) rootView.findViewById(R.id.edittext_activation_code);
        // Every edit refreshes the next button, keeping it in step with isStepReadyForNext.
        activationCodeEditText.addTextChangedListener(new AfterTextChangedWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                updateNextButton();
            }
        });

        updateNextButton();
        return rootView;
    }

    private void updateNextButton() {
        getWizardStepsHandler().refreshNextButton();
    }

    @Override
    public boolean isStepReadyForNext() {
        // Counts raw length, so a code of only spaces makes the step ready; wantsToGoToNextStep
        // then trims it and validation rejects it as empty.
        return activationCodeEditText.getText().length() > 0;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clears any inherited menu items so this step shows none.
        menu.clear();
    }

    @Override
    public int getStepTitleResourceId() {
        return R.string.enrolment_activation_code_header;
    }

    @Override
    public void wantsToGoToNextStep() {
        // Trimmed before validation, so "  ABC " is parsed as "ABC".
        String activationCodeString = activationCodeEditText.getText().toString().trim();
        if(validateActivationCodeWithErrorHandling(activationCodeString)) {
            activate();
        }
        else {
            updateNextButton();
        }
    }

    /**
     * Returns true only after a DTO is built; failures put a message on the field instead. The
     * empty-code message is fixed English text, while format errors show the message of the
     * IllegalArgumentException thrown by the ActivationCodeDto constructor.
     */
    private boolean validateActivationCodeWithErrorHandling(String activationCodeString) {
        boolean isValid;
        if(activationCodeString.isEmpty()) {
            activationCodeEditText.setError("You have to enter an activation code");
            isValid = false;
        }
        else {
            try {
                activationCode = new ActivationCodeDto(activationCodeString);
                isValid = true;
            }
            catch (IllegalArgumentException e) {
                logger.warning("Illegal format on activation code.", e);
                activationCodeEditText.setError(e.getMessage());
                isValid = false;
            }
        }
        return isValid;
    }

    private void activate() {
        // The dialog is shown before the service starts so the result handlers can find it by the
        // default tag. Nothing waits here; the outcome arrives only through the subscribed events.
        ProgressDialogFragment.showWithDefaultTag(getFragmentManager());

        Intent intent = new Intent(getActivity(), EnrollmentIntentService.class);
        intent.setAction("EnrollmentIntentService.ACTION_ACTIVATE");
        intent.putExtra("EnrollmentIntentService.EXTRA_ACTIVATION_CODE", activationCode);
        getActivity().startService(intent);
    }

}
