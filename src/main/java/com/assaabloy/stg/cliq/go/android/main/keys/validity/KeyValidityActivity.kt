/*
 * Screen that hosts KeyValidityFragment for the key whose uuid arrives in ARG_KEY_UUID. On back
 * press it asks for confirmation through CancelDialogFragment while the save button is enabled;
 * otherwise it closes at once. In both cases, closing sets RESULT_CANCELED and finishes. The
 * cancel listener is attached again to a restored dialog in onCreate, so a dialog that survives
 * recreation still closes the screen.
 */
package com.assaabloy.stg.cliq.go.android.main.keys.validity

import android.app.Activity
import android.os.Bundle
import android.view.View

import com.assaabloy.stg.cliq.go.android.R
import com.assaabloy.stg.cliq.go.android.domain.log.Logger
import com.assaabloy.stg.cliq.go.android.main.BaseActivity
import com.assaabloy.stg.cliq.go.android.main.CancelDialogFragment

class KeyValidityActivity : BaseActivity() {
    private val logger = Logger(this, "BaseActivity")

    /** Set again on a dialog restored after recreation, so that its confirmation still works. */
    private val cancelListener = object : CancelDialogFragment.CancelDialogListener {
        override fun onCancelDialogPositiveClick() {
            cancel()
        }
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        (supportFragmentManager.findFragmentByTag(CancelDialogFragment.TAG) as CancelDialogFragment?)?.setListener(cancelListener)
        title = getString(R.string.key_validity_header)
        enableBackButton()

        // The fragment is added only on first creation, because after recreation the fragment
        // manager restores it and adding it again would create a second copy.
        if (savedInstanceState == null) {
            val keyUuid = intent.getStringExtra(KeyValidityActivity.ARG_KEY_UUID)
            val fragment = KeyValidityFragment.newInstanceWithKey(keyUuid)
            setFragment(fragment, "KeyValidityFragment")
        }
    }

    override fun onBackPressed() {
        logger.debug("onBackPressed()")

        // The enabled state of the save button decides whether to ask before leaving.
        val saveButton = findViewById<View>(R.id.button_fragmentOptionsSelection_save)
        if (saveButton.isEnabled) {
            val cancelDialogFragment = CancelDialogFragment()
            cancelDialogFragment.setListener(cancelListener)
            cancelDialogFragment.show(supportFragmentManager, "CancelDialogFragment")
        } else {
            cancel()
        }
    }

    /**
     * The result is set before finish so the calling screen receives RESULT_CANCELED.
     */
    private fun cancel() {
        setResult(Activity.RESULT_CANCELED)
        finish()
    }

    companion object {

        const val ARG_KEY_UUID = "KeyValidityActivity.ARG_KEY_UUID"
    }
}
