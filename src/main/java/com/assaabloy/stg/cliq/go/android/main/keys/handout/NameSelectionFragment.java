/*
 * A wizard step where the user enters a name for the key being handed out. The name must be 1 to
 * 100 characters. The field is filled first from the saved wizard state, then from the key's
 * stored name if it has one. A text watcher keeps the counter and the error message current and
 * refreshes the Next button, and isStepReadyForNext applies the same length rule. The soft
 * keyboard is shown on resume, click or focus gain. It is hidden on pause, focus loss or an editor
 * action. onSaveWizardState stores whatever text is in the field.
 */
package com.assaabloy.stg.cliq.go.android.main.keys.handout;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.assaabloy.stg.cliq.go.android.R;
import com.assaabloy.stg.cliq.go.android.dataprovider.KeyRepositoryFactory;
import com.assaabloy.stg.cliq.go.android.dataprovider.Repository;
import com.assaabloy.stg.cliq.go.android.domain.KeyDto;
import com.assaabloy.stg.cliq.go.android.main.analytics.BehaviourTracker;
import com.assaabloy.stg.cliq.go.android.main.util.AfterTextChangedWatcher;
import com.assaabloy.stg.cliq.go.android.main.wizard.WizardStateHandler;
import com.assaabloy.stg.cliq.go.android.main.wizard.WizardStepFragment;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public class NameSelectionFragment extends WizardStepFragment {

    public static final String TAG = "NameSelectionFragment";
    private final Repository<KeyDto> keyRepository = KeyRepositoryFactory.create();
    private TextView textViewCounter;
    private EditText nameEditText;

    public NameSelectionFragment() {
        super(TAG);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so that onCreateOptionsMenu is called, where the menu is then emptied.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        logger.debug(String.format(
            "onCreateView(inflater=[%s], container=[%s], savedInstanceState=[%s])", inflater, container, savedInstanceState));

        View v = inflater.inflate(R.layout.fragment_handout_name, container, false);
        this.textViewCounter = (TextView) v.findViewById(R.id.key_dialog_name_counter);
        this.nameEditText = (EditText) v.findViewById(R.id.key_name_edittext);
        setUpNameEditText();
        return v;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        logger.debug(String.format("onCreateOptionsMenu(menu=[%s], inflater=[%s])", menu, inflater));

        super.onCreateOptionsMenu(menu, inflater);
        // Clearing the menu removes every item the activity or other fragments added, so this step
        // shows no options items.
        menu.clear();
    }

    @Override
    public void onResume() {
        super.onResume();
        logger.debug("onResume()");

        BehaviourTracker.trackAppView(getActivity(), "key_hand_out");

        showSoftKeyboard(nameEditText);
        getWizardStepsHandler().refreshNextButton();
    }

    @Override
    public void onPause() {
        logger.debug("onPause()");

        hideSoftKeyboard(nameEditText);
        super.onPause();
    }

    @Override
    protected void onSaveWizardState(final WizardStateHandler wizardStateHandler) {
        // The raw text is saved even when it fails isNameValid, so an invalid entry is restored on
        // return.
        wizardStateHandler.set("KeyHandOutActivity.ARG_KEY_NAME_TO_HANDOUT", nameEditText.getText().toString());
    }

    @Override
    public int getStepTitleResourceId() {
        logger.debug("getStepTitleResourceId()");
        return R.string.generic_key_name;
    }

    @Override
    public boolean isStepReadyForNext() {
        return isNameValid();
    }

    private void setUpNameEditText() {
        // The watcher is attached only after this setText, so the counter and error are not
        // updated for the saved text. They update only on the later key-name setText or when the
        // user edits.
        this.nameEditText.setText(getWizardStateHandler().get("KeyHandOutActivity.ARG_KEY_NAME_TO_HANDOUT", ""));
        nameEditText.setFocusable(true);
        nameEditText.addTextChangedListener(new AfterTextChangedWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                updateCounterForEditable(s);
                getWizardStepsHandler().refreshNextButton();
            }
        });
        nameEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSoftKeyboard(view);
            }
        });
        nameEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // The flag is true when the field gains focus and false when it loses it.
                if (b) {
                    showSoftKeyboard(view);
                } else {
                    hideSoftKeyboard(view);
                }
            }
        });
        nameEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent keyEvent) {
                // Any action ID with bits in the action mask is consumed. For example, Done is 6,
                // and 6 & 0xff = 6 > 0, so the keyboard is hidden and true is returned. An ID of 0
                // falls through to default handling.
                if ((actionId & EditorInfo.IME_MASK_ACTION) > 0) {
                    hideSoftKeyboard(view);
                    return true;
                } else {
                    return false;
                }
            }
        });
        nameEditText.requestFocus();

        // When the key already has a name, it replaces the saved text each time the view is
        // created. Since the watcher is now attached, this also sets the counter and refreshes
        // Next.
        KeyDto key = getKeyFromArgs();
        if (!StringUtils.isEmpty(key.getName())) {
            nameEditText.setText(key.getName());
        }
    }

    private KeyDto getKeyFromArgs() {
        // This relies on the key selection step having stored the UUID, because the returned key
        // is dereferenced directly.
        final String keyUuid = (String) getWizardStateHandler().get("KeyHandOutActivity.ARG_KEY_UUID_TO_HANDOUT");
        return keyRepository.get(keyUuid);
    }

    private boolean isNameValid() {
        // Length 0 is invalid, 1 and 100 are valid, and 101 is invalid.
        return (nameEditText.length() > 0 && nameEditText.length() <= 100);
    }

    private void updateCounterForEditable(final Editable s) {
        // Shows the current length against the limit. For example, 42 characters display as "42 /
        // 100".
        textViewCounter.setText(String.format(Locale.ROOT,
                "%d / %d",
                s.length(),
                100));
        final String error;
        if (s.length() == 0) {
            // The quantity 1 chooses the plural form, and "1" is the formatted argument for the
            // minimum length.
            error = getResources().getQuantityString(R.plurals.generic_min_name_length, 1, String.valueOf(1));
        } else if (s.length() > 100) {
            logger.assertion("The form should not allow this many characters!");
            // Over 100 characters, the assertion is logged and the maximum-length message is still
            // set as the field error.
            error = getResources().getQuantityString(R.plurals.generic_max_name_length, 100, String.valueOf(100));
        } else {
            error = null;
        }
        // A null error clears any message previously shown on the field.
        nameEditText.setError(error);
    }

    private void showSoftKeyboard(final View view) {
        // The keyboard is requested only when the view actually takes focus.
        if (view.requestFocus()) {
            getInputMethodService().showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    private void hideSoftKeyboard(final View view) {
        final InputMethodManager imm = getInputMethodService();
        // Uses the view's window token with flags 0, so the keyboard is hidden regardless of how
        // it was opened.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    private InputMethodManager getInputMethodService() {
        // Depends on the fragment being attached, since getActivity is dereferenced directly.
        return (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
    }

    static final class CallFromTestsOnly {
        private CallFromTestsOnly() { }

        static TextView getTextViewCounter(NameSelectionFragment fragment) {
            return fragment.textViewCounter;
        }

        /**
         * Test helper that sets the field text, which also runs the text watcher. It throws if
         * called before onCreateView has created the field.
         */
        static void setNameEditText(final NameSelectionFragment fragment, final String name) {
            if (fragment.nameEditText == null) {
                throw new IllegalStateException(
                        "name text field has not yet been instantiated");
            }
            fragment.nameEditText.setText(name);
        }
    }
}
