/*
 * Builds the hand-in dialog from a custom layout with confirm and cancel buttons and two radio
 * buttons choosing whether the key's settings are reset. Radio clicks reach this fragment's
 * onClick, which records the choice in a field and toggles an information text; confirm then
 * reports that choice to the listener, cancel reports onCancel, and both close the dialog. The
 * listener is optional, and each resume records an analytics view.
 */
package com.assaabloy.stg.cliq.go.android.main.keys.details;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;

import com.assaabloy.stg.cliq.android.common.util.log.Logger;
import com.assaabloy.stg.cliq.go.android.R;
import com.assaabloy.stg.cliq.go.android.main.analytics.BehaviourTracker;

/**
 * Dialog that asks whether to reset the settings of a key that will be handed in.
 */
public class HandInDialogFragment extends DialogFragment implements View.OnClickListener {

    @SuppressWarnings("WeakerAccess")
    public static final String TAG = "HandInDialogFragment";

    private final Logger logger = new Logger(this, TAG);
    /**
     * Optional; when null the buttons only dismiss the dialog.
     */
    private HandInDialogListener listener;
    /**
     * Assigned in onCreateDialog, before any radio click can reach onClick.
     */
    private View informationText;
    /**
     * Defaults to false, so confirming without touching either radio button calls
     * onSaveKeepSettings.
     */
    private boolean reset;

    /**
     * Sets the listener of the dialog
     *
     * @param listener to receive events
     */
    public void setListener(HandInDialogListener listener) {
        this.listener = listener;
    }

    @Override
    public void onResume() {
        super.onResume();

        logger.debug("onResume()");
        // Runs on every resume, so coming back to the dialog records the view again.
        BehaviourTracker.trackAppView(getActivity(), "key_hand_in");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        logger.debug(String.format("onCreateDialog(savedInstanceState=[%s])", savedInstanceState));

        // Inflated with no parent because AlertDialog.Builder.setView attaches it to the dialog.
        View dialogView = View.inflate(getActivity(), R.layout.dialog_key_handin, null);

        // Create buttons
        Button confirmButton = (Button) dialogView.findViewById(R.id.buttonbar_positive_button);
        confirmButton.setText(R.string.action_confirm);
        confirmButton.setEnabled(true);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirm();
            }
        });

        dialogView.findViewById(R.id.buttonbar_negative_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });

        // Both radio buttons share this fragment as click listener; onClick tells them apart by
        // view id.
        RadioButton reset = (RadioButton) dialogView.findViewById(R.id.radiobutton_key_reset);
        reset.setOnClickListener(this);
        RadioButton notReset = (RadioButton) dialogView.findViewById(R.id.radiobutton_key_notreset);
        notReset.setOnClickListener(this);

        informationText = dialogView.findViewById(R.id.reset_information_text);

        // The dialog has a title but no builder buttons; every action comes from the inflated
        // button bar.
        return new AlertDialog.Builder(getActivity())
                .setView(dialogView)
                .setTitle(getString(R.string.action_key_hand_in))
                .create();
    }

    @Override
    public void onClick(View view) {
        // store the selection
        switch (view.getId()) {
            case R.id.radiobutton_key_reset:
                reset = true;
                // INVISIBLE rather than GONE keeps the text's space, so the dialog does not resize
                // when switching options.
                informationText.setVisibility(View.VISIBLE);
                break;
            case R.id.radiobutton_key_notreset:
                reset = false;
                informationText.setVisibility(View.INVISIBLE);
                break;
            default:
                break;
        }
    }

    private void cancel() {
        if (listener != null) {
            listener.onCancel();
        }
        // Dismisses after notifying, whether or not a listener is set.
        dismiss();
    }

    private void confirm() {
        if (listener != null) {
            if (reset) {
                listener.onSaveResetSettings();
            } else {
                listener.onSaveKeepSettings();
            }
        }
        dismiss();
    }

    /**
     * Interface for receiving events from the HandInDialogFragment.
     */
    interface HandInDialogListener {
        /**
         * Confirmed with the reset option selected.
         */
        void onSaveResetSettings();

        /**
         * Confirmed with the keep option selected.
         */
        void onSaveKeepSettings();

        /**
         * The dialog was cancelled.
         */
        void onCancel();
    }

}
