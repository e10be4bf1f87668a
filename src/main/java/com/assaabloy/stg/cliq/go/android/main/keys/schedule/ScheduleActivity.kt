/*
 * Hosts the key schedule screen. On first creation it attaches a ScheduleFragment that carries the
 * key UUID from the launching intent. On back it either finishes with RESULT_CANCELED or, when the
 * save button is enabled, first asks for confirmation through CancelDialogFragment. The
 * confirmation listener is attached again in onCreate to any dialog the fragment manager restored.
 */
package com.assaabloy.stg.cliq.go.android.main.keys.schedule

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import com.assaabloy.stg.cliq.go.android.R
import com.assaabloy.stg.cliq.go.android.domain.log.Logger
import com.assaabloy.stg.cliq.go.android.main.BaseActivity
import com.assaabloy.stg.cliq.go.android.main.CancelDialogFragment

class ScheduleActivity : BaseActivity() {

    companion object {
        const val TAG = "ScheduleActivity"

        const val ARG_UUID = "ScheduleActivity.ARG_UUID"
    }

    private val logger = Logger(this, TAG)

    private fun cancel() {
        logger.debug("cancel()")
        // RESULT_CANCELED tells the caller that this screen returns no schedule change.
        setResult(RESULT_CANCELED)
        finish()
    }

    override fun onBackPressed() {
        logger.debug("onBackPressed()")
        // An enabled save button is treated as a sign of changes that would be lost, so only then
        // is the confirmation dialog shown. The button comes from the layout the attached fragment
        // supplies.
        if (findViewById<View>(R.id.button_fragmentOptionsSelection_save).isEnabled) {
            val cancelClearSettingsDialogFragment = CancelDialogFragment()
            cancelClearSettingsDialogFragment.setListener(cancelListener)
            cancelClearSettingsDialogFragment.show(supportFragmentManager, "CancelDialogFragment")
        } else {
            cancel()
        }
    }

    /** Set again on a dialog restored after recreation, so that its confirmation still works. */
    private val cancelListener = object : CancelDialogFragment.CancelDialogListener {
        override fun onCancelDialogPositiveClick() {
            cancel()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        (supportFragmentManager.findFragmentByTag(CancelDialogFragment.TAG) as CancelDialogFragment?)?.setListener(cancelListener)
        logger.debug("onCreate(savedInstanceState=[%s])".format(savedInstanceState))

        title = getString(R.string.key_schedule_header)
        enableBackButton()

        if (savedInstanceState == null) {
            // attach UI component if fragment isn't already attached
            val fragment: Fragment = ScheduleFragment().apply {
                arguments = Bundle().apply {
                    // The key is written out here rather than taken from a constant, so it must
                    // match the key that ScheduleFragment reads. A missing intent extra is stored
                    // as null.
                    putString("ScheduleFragment.ARG_UUID", intent.getStringExtra(ARG_UUID))
                }
            }
            setFragment(fragment, "ScheduleFragment")
        }
    }
}
