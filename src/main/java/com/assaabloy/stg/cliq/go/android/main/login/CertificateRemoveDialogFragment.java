/*
 * Asks the user to confirm deleting one certificate entry. The caller puts the entry in the
 * arguments under ARG_CERTIFICATE_ENTRY and sets a target fragment with a request code. Confirming
 * calls the target's onActivityResult directly with RESULT_OK and the entry under
 * EXTRA_CERTIFICATE, then dismisses. Cancelling only dismisses, so the target hears nothing.
 */
package com.assaabloy.stg.cliq.go.android.main.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.assaabloy.stg.cliq.android.common.util.log.Logger;
import com.assaabloy.stg.cliq.go.android.R;

import java.util.Locale;

import org.apache.commons.lang3.Validate;

public class CertificateRemoveDialogFragment extends DialogFragment {

    public static final String TAG = CertificateRemoveDialogFragment.class.getSimpleName();

    public static final String EXTRA_CERTIFICATE = "CertificateRemoveDialogFragment.EXTRA_CERTIFICATE";

    public static final String ARG_CERTIFICATE_ENTRY = "CertificateRemoveDialogFragment.ARG_CERTIFICATE_ENTRY";

    private final Logger logger = new Logger(this, TAG);

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        logger.debug(String.format("onCreateDialog(savedInstanceState=[%s])", savedInstanceState));

        // The buttons come from a custom button bar in this layout, not from AlertDialog's own
        // positive and negative buttons.
        View contentView = View.inflate(getActivity(), R.layout.dialog_certificate_remove, null);

        final Button negativeButton = (Button) contentView.findViewById(R.id.buttonbar_negative_button);
        final Button positiveButton = (Button) contentView.findViewById(R.id.buttonbar_positive_button);

        negativeButton.setText(R.string.action_cancel);
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });

        positiveButton.setText(R.string.action_activation_delete);
        positiveButton.setEnabled(true);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logger.debug(String.format(Locale.ROOT, "onClick(v=[%s])", v));
                confirm();
            }
        });

        return new AlertDialog.Builder(getActivity())
                .setView(contentView)
                .setTitle(getString(R.string.activation_delete_question))
                .setIconAttribute(android.R.attr.alertDialogIcon)
                .create();
    }

    private void cancel() {
        dismiss();
    }

    private void confirm() {
        // The entry comes from the arguments set by the caller, so it is still there after the
        // dialog is re-created.
        Bundle arguments = getArguments();
        CertificateEntry item = arguments.getParcelable(ARG_CERTIFICATE_ENTRY);
        // Validate.notNull throws NullPointerException when the argument is missing, before any
        // result is sent.
        Validate.notNull(item);
        Fragment targetFragment = getTargetFragment();
        Intent data = new Intent();
        data.putExtra(EXTRA_CERTIFICATE, item);
        // The call runs straight away, before dismiss, so the target deletes the entry while the
        // dialog is still attached.
        targetFragment.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, data);
        dismiss();
    }
}
