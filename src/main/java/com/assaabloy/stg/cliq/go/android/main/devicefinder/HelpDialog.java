/*
 * Dialog fragment that shows connection help text with a title and a single close button. The
 * close button dismisses it.
 */
package com.assaabloy.stg.cliq.go.android.main.devicefinder;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.assaabloy.stg.cliq.go.android.R;

/**
 * The Class HelpDialog.
 */
public class HelpDialog extends DialogFragment {
    /**
     * Use this constant in replace and find calls on the FragmentManager.
     */
    @SuppressWarnings("WeakerAccess")
    public static final String TAG = "HelpDialog";

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                .setMessage(String.format("%s%n", getString(R.string.com_device_connection_help_info)))
                .setTitle(R.string.com_device_connection_help_title)
                .setPositiveButton(R.string.action_close, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int id) {
                        dismiss();
                    }
                })
                .create();
        // Touches outside the dialog do not close it; the close button or back key still can.
        alertDialog.setCanceledOnTouchOutside(false);
        return alertDialog;
    }
}
