/*
 * Success callback for a progress dialog that closes the key name dialog once its work is done,
 * finding it by the same tag KeyDetailsFragmentOnClickListener uses to show
 * KeyEditNameDialogFragment, so both tags must match.
 */
package com.assaabloy.stg.cliq.go.android.main.keys.details;

import android.app.DialogFragment;
import android.app.FragmentManager;

import com.assaabloy.stg.cliq.go.android.main.ProgressDialogFragment;

class DismissEditNameDialogSuccessCallback implements ProgressDialogFragment.SuccessCallback {

    private final FragmentManager fragmentManager;

    DismissEditNameDialogSuccessCallback(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    @Override
    public void success() {
        DialogFragment dialog = (DialogFragment) fragmentManager.findFragmentByTag("KeyEditNameDialogFragment");
        // The dialog may already be gone, so a missing fragment is simply skipped.
        if (dialog != null) {
            dialog.dismiss();
        }
    }

}
