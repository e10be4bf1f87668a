package com.assaabloy.stg.cliq.go.android.main.cylinders.audittrails;

import android.app.AlertDialog;
import android.app.Dialog;
import androidx.fragment.app.DialogFragment;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.assaabloy.stg.cliq.android.common.util.log.Logger;
import com.assaabloy.stg.cliq.go.android.R;

/** This class is displayed as a dialog on top of the view.
 * It can be dismissed either by clicking outside of it,
 * pressing the back button or tapping the "Close"-button.
 */
public class ColorInformationDialogFragment extends DialogFragment implements View.OnClickListener {
    public static final String TAG = "ColorInformationDialogFragment";

    private final Logger logger = new Logger(this, TAG);

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        logger.debug(String.format("onCreateDialog(savedInstanceState=[%s])", savedInstanceState));

        AlertDialog.Builder builder;

        // The view is inflated with no parent, because the AlertDialog supplies its own container.
        View infoView = View.inflate(getActivity(), R.layout.dialog_audit_trail_info, null);
        // The layout must contain a view with this id, or setting the listener throws.
        Button button = (Button) infoView.findViewById(android.R.id.closeButton);

        // the close button dismisses the dialog
        button.setOnClickListener(this);

        builder = new AlertDialog.Builder(getActivity())
                .setView(infoView)
                .setTitle(getString(R.string.generic_description))
                .setIconAttribute(android.R.attr.alertDialogIcon);

        return builder.create();
    }

    @Override
    public void onClick(View v) {
        // Dismissing through the fragment keeps the fragment state in step with the dialog.
        this.dismiss();
    }
}
