/*
 * Hosts a CylinderDetailsFragment and passes it the cylinder UUID taken from the launching
 * intent's ARG_CYLINDER_UUID extra.
 */
package com.assaabloy.stg.cliq.go.android.main.cylinders.details

import android.os.Bundle
import androidx.core.os.bundleOf
import com.assaabloy.stg.cliq.go.android.R
import com.assaabloy.stg.cliq.go.android.main.BaseActivity

class CylinderDetailsActivity : BaseActivity() {

    companion object {
        const val TAG = "CylinderDetailsActivity"
        const val ARG_CYLINDER_UUID = "CylinderDetailsActivity.ARG_CYLINDER_UUID"
    }

    private fun setupActionBar() {
        title = getString(R.string.cylinder_details_header)
        enableBackButton()
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupActionBar()

        // The fragment is created only on a fresh start, because after recreation the restored
        // fragment is kept and a second one is not set over it.
        if (savedInstanceState == null) {
            // If the intent has no such extra, getStringExtra yields null and null is stored under
            // the key.
            val fragmentArgs = bundleOf(
                    "CylinderDetailsFragment.ARG_CYLINDER_UUID" to intent.getStringExtra(ARG_CYLINDER_UUID)
            )

            val fragment = CylinderDetailsFragment().apply { arguments = fragmentArgs }
            setFragment(fragment, "CylinderDetailsFragment")
        }
    }
}
