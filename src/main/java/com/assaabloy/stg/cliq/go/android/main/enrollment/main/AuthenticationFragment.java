/*
 * Wizard step in which the user enters the one-time password sent by phone or email. onCreateView
 * reads the MKS id, account id and chosen authentication method from the wizard state, fails fast
 * if no method is set, and adapts the info text and hint to the method. The text watcher mirrors
 * the field into authenticationOtp, which decides both readiness and what is sent. Confirming a
 * non-blank password shows the progress dialog and starts EnrollmentIntentService with the
 * authenticate action. Success, retryable failure, permanent failure and precondition failure then
 * arrive as main-thread events.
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
import android.widget.TextView;

import com.assaabloy.stg.cliq.android.common.util.EventBusProvider;
import com.assaabloy.stg.cliq.go.android.R;
import app.key.MksId;
import com.assaabloy.stg.cliq.go.android.main.ProgressDialogFragment;
import com.assaabloy.stg.cliq.go.android.main.analytics.BehaviourTracker;
import com.assaabloy.stg.cliq.go.android.main.analytics.messages.UserActionEvent;
import com.assaabloy.stg.cliq.go.android.main.enrollment.AuthenticationMethod;
import com.assaabloy.stg.cliq.go.android.main.enrollment.messages.AuthenticationFailed;
import com.assaabloy.stg.cliq.go.android.main.enrollment.messages.AuthenticationFailedPermanently;
import com.assaabloy.stg.cliq.go.android.main.enrollment.messages.AuthenticationSucceeded;
import com.assaabloy.stg.cliq.go.android.main.enrollment.messages.EnrollmentPreconditionFailed;
import com.assaabloy.stg.cliq.go.android.main.enrollment.services.EnrollmentIntentService;
import com.assaabloy.stg.cliq.go.android.main.util.AfterTextChangedWatcher;
import com.assaabloy.stg.cliq.go.android.main.wizard.WizardStepFragment;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AuthenticationFragment extends WizardStepFragment {

    public static final String TAG = AuthenticationFragment.class.getSimpleName();

    private static final String BEHAVIOUR_TRACKER_EVENT_NAME = "enrolment_authenticate";

    /**
     * Raw field text, untrimmed; reset to empty each time the view is created.
     */
    private String authenticationOtp;
    /**
     * Copied from wizard state in onCreateView and passed unchanged to the service.
     */
    private MksId mksId;
    private String accountId;
    private AuthenticationMethod authenticationMethod;
    private EditText authenticationOtpEditText;
    /**
     * Success event held while the state is saved, and replayed once from onResume.
     */
    private AuthenticationSucceeded pendingAuthenticationSucceeded;

    public AuthenticationFragment() {
        super(TAG);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logger.debug(String.format("onCreate(event=[%s])", savedInstanceState));
        // Registered after super.onCreate with plain register and unregistered only in onDestroy,
        // so events are delivered across pause and stop.
        EventBusProvider.register(this);
    }

    @Override
    public void onDestroy() {
        logger.debug("onDestroy()");
        EventBusProvider.unregister(this);
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(AuthenticationSucceeded event) {
        logger.debug(String.format("onEvent(event=[%s])", event));
        // After the state is saved no fragment transaction may run; onResume takes the result then.
        if (isStateSaved()) {
            pendingAuthenticationSucceeded = event;
            return;
        }
        ProgressDialogFragment progressDialog = ProgressDialogFragment.findDialogWithDefaultTag(getFragmentManager());
        progressDialog.dismiss();
        BehaviourTracker.trackEvent(getActivity(), new UserActionEvent(BEHAVIOUR_TRACKER_EVENT_NAME, "result", 1L));
        getWizardStepsHandler().goToNextStep();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(AuthenticationFailed event) {
        logger.debug(String.format("onEvent(event=[%s])", event));
        ProgressDialogFragment progressDialog = ProgressDialogFragment.findDialogWithDefaultTag(getFragmentManager());
        // A wrong password leaves the activity open; the next button is refreshed so the user can
        // edit the password and resend it.
        progressDialog.showFailure(getString(R.string.enrolment_otp_error_invalid));
        BehaviourTracker.trackEvent(getActivity(), new UserActionEvent(BEHAVIOUR_TRACKER_EVENT_NAME, "result", -1L));
        updateNextButton();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(AuthenticationFailedPermanently event) {
        logger.debug(String.format("onEvent(event=[%s])", event));
        ProgressDialogFragment progressDialog = ProgressDialogFragment.findDialogWithDefaultTag(getFragmentManager());
        // Unlike the retryable failure, the dialog is asked to show the message and finish the
        // activity, and the next button is not refreshed.
        progressDialog.showFailureAndFinishActivity(getString(R.string.enrolment_otp_error_no_tries_left));
        BehaviourTracker.trackEvent(getActivity(), new UserActionEvent(BEHAVIOUR_TRACKER_EVENT_NAME, "result", -1L));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EnrollmentPreconditionFailed event) {
        logger.debug(String.format("onEvent(event=[%s])", event));
        ProgressDialogFragment progressDialog = ProgressDialogFragment.findDialogWithDefaultTag(getFragmentManager());
        progressDialog.showFailureAndFinishActivity(getString(R.string.enrolment_error_invalid_state));
        BehaviourTracker.trackEvent(getActivity(), new UserActionEvent(BEHAVIOUR_TRACKER_EVENT_NAME, "result", -1L));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        BehaviourTracker.trackAppView(getActivity(), BEHAVIOUR_TRACKER_EVENT_NAME);

        // The casts throw ClassCastException if a key holds another type; only the authentication
        // method is checked for null here.
        mksId = (MksId) getWizardStateHandler().get("ARGS_MKS_ID");
        accountId = (String) getWizardStateHandler().get("ARGS_ACCOUNT_ID");
        authenticationMethod = (AuthenticationMethod) getWizardStateHandler().get("ARGS_AUTHENTICATION_METHOD");

        if (authenticationMethod == null) {
            throw new IllegalStateException("No authentication method selected.");
        }

        // Reset on each view creation; the watcher below refills it from the field on every edit.
        authenticationOtp = "";

        View rootView = inflater.inflate(R.layout.fragment_enrollment_authenticate_otp, container, false);


        authenticationOtpEditText = (EditText) rootView.findViewById(R.id.edittext_authentication_code);

        authenticationOtpEditText.addTextChangedListener(new AfterTextChangedWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                // Stored raw, so " 1234 " keeps its spaces and is sent that way.
                authenticationOtp = authenticationOtpEditText.getText().toString();
                updateNextButton();
            }
        });

        TextView infoTextView = (TextView) rootView.findViewById(R.id.info_enter_authentication_code);

        // PHONE gets the SMS body text and hint, and EMAIL gets the email ones.
        switch (authenticationMethod) {
            case PHONE:
                infoTextView.setText(R.string.enrolment_otp_sms_body);
                authenticationOtpEditText.setHint(R.string.enrolment_otp_sms_header);
                break;
            case EMAIL:
                infoTextView.setText(R.string.enrolment_otp_email_body);
                authenticationOtpEditText.setHint(R.string.enrolment_otp_email_header);
                break;
        }

        // Refreshes the next button once the view exists so it reflects the empty password.
        updateNextButton();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Focus is requested before showSoftInput, which needs the view focused to show the
        // keyboard.
        authenticationOtpEditText.requestFocus();
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.showSoftInput(authenticationOtpEditText, InputMethodManager.SHOW_IMPLICIT);
        if (pendingAuthenticationSucceeded != null) {
            // Cleared before onEvent so that a re-park during the call is not wiped afterwards.
            final AuthenticationSucceeded event = pendingAuthenticationSucceeded;
            pendingAuthenticationSucceeded = null;
            onEvent(event);
        }
    }

    private void updateNextButton() {
        getWizardStepsHandler().refreshNextButton();
    }

    @Override
    public boolean isStepReadyForNext() {
        // Ready only when the password is not blank, the same test used when confirming.
        return isOtpValidFormat();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        menu.clear();
    }

    @Override
    public int getStepTitleResourceId() {
        // Reads the method from wizard state rather than relying on the field, so the title does
        // not depend on onCreateView having run; the field is overwritten with the value read.
        authenticationMethod = (AuthenticationMethod) getWizardStateHandler().get("ARGS_AUTHENTICATION_METHOD");

        if (authenticationMethod == null) {
            throw new IllegalStateException("No authentication method selected.");
        }

        switch (authenticationMethod) {
            case PHONE:
                return R.string.enrolment_otp_sms_header;
            case EMAIL:
                return R.string.enrolment_otp_email_header;
            // Reached only by a constant other than PHONE and EMAIL.
            default:
                throw new UnsupportedOperationException(String.format("Unknown authentication method selected (%s).", authenticationMethod));
        }
    }

    @Override
    public void wantsToGoToNextStep() {
        // Both methods share the OTP path, so the choice only changes texts.
        switch (authenticationMethod) {
            case PHONE:
            case EMAIL:
                wantsToGoToNextStepWithOtp();
                break;
        }
    }

    private void wantsToGoToNextStepWithOtp() {
        // Blankness is checked again on confirm; a blank field gets the generic empty-fields error
        // instead of a request.
        if (isOtpValidFormat()) {
            authenticateWithOtp();
        } else {
            authenticationOtpEditText.setError(getString(R.string.generic_error_empty_fields));
        }
    }

    private boolean isOtpValidFormat() {
        // StringUtils.isBlank treats null, "" and whitespace-only text alike, so "   " is not
        // ready while " 1234 " is.
        return !StringUtils.isBlank(authenticationOtp);
    }

    private void authenticateWithOtp() {
        // The dialog is shown first so the event handlers can find it by the default tag; the
        // service receives the MKS id, account id and raw password as extras.
        ProgressDialogFragment.showWithDefaultTag(getFragmentManager());

        Intent intent = new Intent(getActivity(), EnrollmentIntentService.class);
        intent.setAction("EnrollmentIntentService.ACTION_AUTHENTICATE_WITH_OTP");
        intent.putExtra("EnrollmentIntentService.EXTRA_MKS_ID", mksId);
        intent.putExtra("EnrollmentIntentService.EXTRA_ACCOUNT_ID", accountId);
        intent.putExtra("EnrollmentIntentService.EXTRA_OTP", authenticationOtp);
        getActivity().startService(intent);
    }

}
