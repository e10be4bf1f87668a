package com.assaabloy.stg.cliq.go.android.main.keys.access

import android.os.Bundle
import android.view.View
import androidx.activity.viewModels
import com.assaabloy.stg.cliq.go.android.R
import com.assaabloy.stg.cliq.go.android.domain.log.Logger
import com.assaabloy.stg.cliq.go.android.main.BaseActivity
import com.assaabloy.stg.cliq.go.android.main.CancelDialogFragment

class KeyEditCylinderAccessActivity : BaseActivity() {
    companion object {
        const val TAG = "KeyEditCylinderAccessAc"
        const val ARG_KEY_UUID = "$TAG.ARG_KEY_UUID"
    }

    // ========================= Private properties ========================================================
    private val logger = Logger(this, TAG)

    // ========================= Public properties =========================================================

    val viewModel by viewModels<KeyEditCylinderAccessViewModel>()

    // ========================= Overridden public methods =================================================

    override fun onBackPressed() {
        logger.debug("onBackPressed()")

        // An enabled Save button is taken to mean there are unsaved edits, so leaving
        // first asks for confirmation. Only the dialog's positive click finishes the activity.
        if (findViewById<View>(R.id.button_buttonbarPositiveNegative_positive).isEnabled) {
            var cancelDialogFragment = CancelDialogFragment()
            cancelDialogFragment.setListener(cancelListener)
            cancelDialogFragment.show(supportFragmentManager, "CancelDialogFragment")
        } else {
            finish()
        }
    }

    // ========================= Overridden protected methods ==============================================

    /** Set again on a dialog restored after recreation, so that its confirmation still works. */
    private val cancelListener = object: CancelDialogFragment.CancelDialogListener {
        override fun onCancelDialogPositiveClick() {
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        (supportFragmentManager.findFragmentByTag(CancelDialogFragment.TAG) as CancelDialogFragment?)?.setListener(cancelListener)

        // This throws if the key UUID extra is missing. The UUID is set before the fragment is
        // added, so the fragment can read it from the shared view model.
        viewModel.keyUuid = intent.getStringExtra(ARG_KEY_UUID)!!

        setFragment(KeyEditCylinderAccessFragment(), "KeyEditCylinderAccessFr")
        setTitle(R.string.generic_edit_access)
        enableBackButton()
    }
}
