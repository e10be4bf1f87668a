/*
 * Collects a new password twice and asks EnrollmentIntentService to set it and generate a
 * certificate. Both fields must be non-empty for next to be enabled. On next, the length must be 6
 * to 20 characters and the two entries must match, or an error is shown on the failing field. The
 * fragment listens for result events from onCreate to onDestroy. A success that arrives after the
 * state is saved is held in pendingSucceeded and replayed in onResume, while a failure shows its
 * message in the progress dialog.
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
import app.key.MksId;
import com.assaabloy.stg.cliq.go.android.errors.ErrorMessageCreator;
import com.assaabloy.stg.cliq.go.android.main.ProgressDialogFragment;
import com.assaabloy.stg.cliq.go.android.main.analytics.BehaviourTracker;
import com.assaabloy.stg.cliq.go.android.main.analytics.messages.UserActionEvent;
import com.assaabloy.stg.cliq.go.android.main.enrollment.messages.PasswordSelectionAndCertificateGenerationFailed;
import com.assaabloy.stg.cliq.go.android.main.enrollment.messages.PasswordSelectionAndCertificateGenerationSucceeded;
import com.assaabloy.stg.cliq.go.android.main.enrollment.services.EnrollmentIntentService;
import com.assaabloy.stg.cliq.go.android.main.util.AfterTextChangedWatcher;
import com.assaabloy.stg.cliq.go.android.main.wizard.WizardStepFragment;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PasswordSelectionFragment extends WizardStepFragment {
    public static final String TAG = "PasswordSelectionFragment";
    private static final String BEHAVIOUR_TRACKER_EVENT_NAME = "enrolment_select_pin";

    /**
     * Inclusive bounds checked in validatePassword.
     */
    private static final int MIN_PASSWORD_LENGTH = 6;
    private static final int MAX_PASSWORD_LENGTH = 20;

    private String accountId;
    private MksId mksId;
    private EditText passwordEditText;
    private EditText passwordVerificationEditText;
    /**
     * Holds at most one success event that arrived too late for a fragment transaction; onResume
     * clears it before handling it, so it runs only once.
     */
    private PasswordSelectionAndCertificateGenerationSucceeded pendingSucceeded;

    public PasswordSelectionFragment() {
        super(TAG);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered for the whole fragment lifetime, unlike the selection step, so a result that
        // arrives while paused is still received and can be held.
        EventBusProvider.register(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The field is cleared before the call, so that onEvent can store the event again if the
        // state is saved at that moment.
        if (pendingSucceeded != null) {
            final PasswordSelectionAndCertificateGenerationSucceeded event = pendingSucceeded;
            pendingSucceeded = null;
            onEvent(event);
        }
    }

    @Override
    public void onDestroy() {
        EventBusProvider.unregister(this);
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PasswordSelectionAndCertificateGenerationSucceeded event) {
        logger.debug(String.format("onEvent(event=[%s])", event));
        // After the state is saved no fragment transaction may run; onResume takes the result then.
        if (isStateSaved()) {
            pendingSucceeded = event;
            return;
        }

        BehaviourTracker.trackEvent(getActivity(), new UserActionEvent(BEHAVIOUR_TRACKER_EVENT_NAME, "result", 1L));

        ProgressDialogFragment progressDialog = ProgressDialogFragment.findDialogWithDefaultTag(getFragmentManager());
        // Dismissed before the transition to the next step so the dialog does not stay over the
        // next screen.
        progressDialog.dismiss();

        getWizardStepsHandler().goToNextStep();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PasswordSelectionAndCertificateGenerationFailed event) {
        logger.debug(String.format("onEvent(event=[%s])", event));

        ProgressDialogFragment progressDialog = ProgressDialogFragment.findDialogWithDefaultTag(getFragmentManager());
        String errorMessage = new ErrorMessageCreator().getErrorMessage(getActivity(), event.getErrorCode());
        progressDialog.showFailure(errorMessage);

        BehaviourTracker.trackEvent(getActivity(), new UserActionEvent(BEHAVIOUR_TRACKER_EVENT_NAME, "result", -1L));

        // The typed passwords are kept, so the user can press next again.
        updateNextButton();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        BehaviourTracker.trackAppView(getActivity(), BEHAVIOUR_TRACKER_EVENT_NAME);

        accountId = (String) getWizardStateHandler().get(EnrollmentActivity.ARGS_ACCOUNT_ID);
        mksId = (MksId) getWizardStateHandler().get(EnrollmentActivity.ARGS_MKS_ID);

        View rootView = inflater.inflate(R.layout.fragment_enrollment_select_password, container, false);

        passwordEditText = (EditText) rootView.findViewById(R.id.edittext_new_password);
        passwordVerificationEditText = (EditText) rootView.findViewById(R.id.edittext_new_password_verification);

        // One watcher shared by both fields re-evaluates isStepReadyForNext after every edit.
        AfterTextChangedWatcher textWatcher = new AfterTextChangedWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                updateNextButton();
            }
        };

        passwordEditText.addTextChangedListener(textWatcher);
        passwordVerificationEditText.addTextChangedListener(textWatcher);

        return rootView;
    }

    private void updateNextButton() {
        getWizardStepsHandler().refreshNextButton();
    }

    @Override
   public boolean isStepReadyForNext() {
        // Only checks that both fields hold text; length and matching are checked when next is
        // pressed.
        return (passwordEditText.length() > 0) && (passwordVerificationEditText.length() > 0);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        menu.clear();
    }

    @Override
    public int getStepTitleResourceId() {
        return R.string.enrolment_enter_password_header;
    }

    @Override
    public void wantsToGoToNextStep() {
        String password  = passwordEditText.getText().toString();
        String passwordVerification = passwordVerificationEditText.getText().toString();

        // The && skips the match check when the length is invalid, so at most the first field gets
        // an error at a time.
        if (validatePassword(password) && validatePasswordVerification(password, passwordVerification)) {
            selectPassword(password);
        } else {
            updateNextButton();
        }
    }

    private boolean validatePassword(CharSequence password) {
        boolean valid = true;
        int length = password.length();

        // Example: a 5-character password fails, lengths 6 and 20 pass, and 21 fails.
        if (!((length >= MIN_PASSWORD_LENGTH) && (length <= MAX_PASSWORD_LENGTH))) {
            valid = false;
            passwordEditText.setError(getString(R.string.enrolment_enter_password_error_invalid_password));
        }

        return valid;
    }

    private boolean validatePasswordVerification(String password, String passwordVerification) {
        boolean valid = true;

        // Compares exactly, case-sensitive, with no trimming of spaces.
        if (!password.equals(passwordVerification)) {
            valid = false;
            passwordVerificationEditText.setError(getString(R.string.generic_error_passwords_dont_match));
        }

        return valid;
    }

    private void selectPassword(String password) {
        // Shown under the default tag, which both onEvent handlers look up.
        ProgressDialogFragment.showWithDefaultTag(getFragmentManager());
        Intent intent = new Intent(getActivity(), EnrollmentIntentService.class);
        intent.setAction("EnrollmentIntentService.ACTION_SELECT_PASSWORD_AND_GENERATE_CERTIFICATE");
        intent.putExtra("EnrollmentIntentService.EXTRA_ACCOUNT_ID", accountId);
        intent.putExtra("EnrollmentIntentService.EXTRA_MKS_ID", mksId);
        intent.putExtra(".EXTRA_PASSWORD", password);
        getActivity().startService(intent);

        // Hides the keyboard for both fields so the progress dialog is not covered while the
        // service runs.
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(passwordVerificationEditText.getWindowToken(), 0);
        inputMethodManager.hideSoftInputFromWindow(passwordEditText.getWindowToken(), 0);
    }
}
