/*
 * Hand-out wizard step that hosts a ValidityPickerFragment and saves the picked validity into
 * wizard state. onCreate sets up the picker from a validity already in wizard state, or otherwise
 * from the key UUID, and adds it as a child fragment. onViewCreated then subscribes to the
 * picker's changes. Each change asks the wizard to refresh its next button, and both next-button
 * readiness and saving depend on the picker's isValidityOk.
 */
package com.assaabloy.stg.cliq.go.android.main.keys.handout;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import com.assaabloy.stg.cliq.go.android.R;
import com.assaabloy.stg.cliq.go.android.domain.Validity;
import com.assaabloy.stg.cliq.go.android.main.keys.validity.ValidityPickerFragment;
import com.assaabloy.stg.cliq.go.android.main.wizard.WizardStateHandler;
import com.assaabloy.stg.cliq.go.android.main.wizard.WizardStepFragment;

public class ValiditySelectionFragment extends WizardStepFragment implements ValidityPickerFragment.OnChangeListener {
    public static final String TAG = "ValiditySelectionFragment";

    private ValidityPickerFragment validityPickerFragment;

    public ValiditySelectionFragment() {
        super(TAG);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logger.debug(String.format("onCreate(savedInstanceState=[%s])", savedInstanceState));
        setHasOptionsMenu(true);

        // A saved validity takes priority, so returning to this step shows the earlier choice; the
        // picker gets the key UUID only when no validity has been saved yet.
        validityPickerFragment = new ValidityPickerFragment();
        Validity validity = (Validity) getWizardStateHandler().get("KeyHandOutActivity.ARG_VALIDITY");
        if(validity == null){
            String keyUuid = (String) getWizardStateHandler().get("KeyHandOutActivity.ARG_KEY_UUID_TO_HANDOUT");
            validityPickerFragment.setArgumentKeyUuid(keyUuid);
        } else {
            validityPickerFragment.setArgumentValidity(validity);
        }

        // Added through the child fragment manager into a container id from the layout inflated in
        // onCreateView.
        getChildFragmentManager()
                .beginTransaction()
                .add(R.id.fragment_edit_content, validityPickerFragment)
                .commit();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        logger.debug(String.format("onCreateView(inflater=[%s], container=[%s], savedInstanceState=[%s])", inflater, container, savedInstanceState));
        return inflater.inflate(R.layout.fragment_handout_key_validity, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        logger.debug(String.format("onViewCreated(view=[%s], savedInstanceState=[%s])", view, savedInstanceState));
        // The listener is attached here, once the view exists, rather than in onCreate.
        validityPickerFragment.setOnChangeListener(this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        logger.debug(String.format("onCreateOptionsMenu(menu=[%s], inflater=[%s])", menu, inflater));

        // Clears all menu items, so this step shows none.
        menu.clear();
    }

    @Override
    public int getStepTitleResourceId() {
        logger.debug("getStepTitleResourceId()");
        return R.string.hand_out_validity_header;
    }

    @Override
    protected void onSaveWizardState(WizardStateHandler wizardState) {
        // An invalid validity is not stored, so any value saved earlier stays in wizard state.
        if (validityPickerFragment.isValidityOk()) {
            Validity validity = validityPickerFragment.getValidity();
            wizardState.set("KeyHandOutActivity.ARG_VALIDITY", validity);
        }
    }

    @Override
    public void onValidityChanged() {
        logger.debug("onValidityChanged()");
        // isStepReadyForNext reports the picker's isValidityOk, and refreshing the button after
        // each change keeps the button in step with it.
        getWizardStepsHandler().refreshNextButton();
    }

    @Override
    public boolean isStepReadyForNext() {
        return validityPickerFragment.isValidityOk();
    }

    // region TestHooks

    static final class CallFromTestsOnly {
        /**
         * Lets tests put in their own picker in place of the one created in onCreate.
         */
        private CallFromTestsOnly() {}
        static void setValidityPickerFragment(ValiditySelectionFragment fragment, ValidityPickerFragment validityPickerFragment){
            fragment.validityPickerFragment = validityPickerFragment;
        }
    }

    // endregion
}
