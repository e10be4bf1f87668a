/*
 * Hosts the key-access editing screen for one cylinder: it reads the cylinder UUID from the
 * launching intent, sets the screen title and places a CylinderEditKeyAccessFragment built from
 * that UUID. On back, an enabled positive button in the button bar means there are unsaved edits,
 * so a cancel dialog asks before the screen closes; otherwise the screen closes at once.
 */
package com.assaabloy.stg.cliq.go.android.main.cylinders.access

import android.os.Bundle
import android.view.View
import com.assaabloy.stg.cliq.go.android.R
import com.assaabloy.stg.cliq.go.android.domain.log.Logger
import com.assaabloy.stg.cliq.go.android.main.BaseActivity
import com.assaabloy.stg.cliq.go.android.main.CancelDialogFragment

class CylinderEditKeyAccessActivity : BaseActivity() {

    private val logger = Logger(this, "BaseActivity")

    companion object {
        const val ARG_CYLINDER_UUID = "CylinderEditKeyAccessActivity.ARG_CYLINDER_UUID"
    }

    /** Set again on a dialog restored after recreation, so that its confirmation still works. */
    private val cancelListener = object : CancelDialogFragment.CancelDialogListener {
        override fun onCancelDialogPositiveClick() {
            finish()
        }
    }

    /**
     * Right after super.onCreate, a cancel dialog restored after recreation gets cancelListener
     * back, so confirming it still finishes the activity.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        (supportFragmentManager.findFragmentByTag(CancelDialogFragment.TAG) as CancelDialogFragment?)?.setListener(cancelListener)

        val cylinderUuid = intent.getStringExtra(ARG_CYLINDER_UUID)

        title = getString(R.string.generic_access)

        enableBackButton()

        setFragment(
            CylinderEditKeyAccessFragment.newInstance(cylinderUuid),
            "CylinderEditKeyAccessFr"
        )
    }

    override fun onBackPressed() {
        logger.debug("onBackPressed()")
        val saveButton: View = findViewById(R.id.button_buttonbarPositiveNegative_positive)
        // Only when the save button is enabled does back ask first; the dialog's positive click
        // then finishes the activity through cancelListener.
        if (saveButton.isEnabled) {
            val cancelDialog = CancelDialogFragment()
            cancelDialog.setListener(cancelListener)

            cancelDialog.show(supportFragmentManager, "CancelDialogFragment")
        } else {
            finish()
        }
    }
}
