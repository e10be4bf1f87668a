/*
 * Hosts the key details screen. It enables the back button, sets the title, and on first creation
 * passes the key uuid from the launching intent to a new KeyDetailsFragment.
 */
package com.assaabloy.stg.cliq.go.android.main.keys.details

import android.os.Bundle

import androidx.fragment.app.Fragment

import com.assaabloy.stg.cliq.go.android.R
import com.assaabloy.stg.cliq.go.android.domain.log.Logger
import com.assaabloy.stg.cliq.go.android.main.BaseActivity

class KeyDetailsActivity: BaseActivity() {
    companion object {
        const val TAG = "KeyDetailsActivity"
        @JvmField
        val ARG_UUID: String = String.format("%s.ARG_UUID", KeyDetailsActivity::class.java.canonicalName)
    }

    private val logger = Logger(this, TAG)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        logger.debug("onCreate(savedInstanceState=[$savedInstanceState])")
        enableBackButton()
        title = getString(R.string.key_details_header)
        // The fragment is created only when there is no saved state, so recreating the activity
        // does not add it again.
        if (savedInstanceState == null) {
            val bundle = Bundle()
            // If the intent has no such extra, the argument is stored as null.
            bundle.putString(ARG_UUID, intent.getStringExtra(ARG_UUID))
            val fragment: Fragment = KeyDetailsFragment()
            fragment.arguments = bundle
            setFragment(fragment, "KeyDetailsFragment")
        }
    }
}
