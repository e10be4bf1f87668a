/*
 * Hosts the audit-trail fragment for one cylinder, taking its uuid from the ARG_CYLINDER_UUID
 * extra. It sets the title and back button, adds the fragment only on first creation, and sends
 * the action-bar home button up the task.
 */
package com.assaabloy.stg.cliq.go.android.main.cylinders.accesslogs

import android.os.Bundle
import android.view.MenuItem
import androidx.core.app.NavUtils
import com.assaabloy.stg.cliq.go.android.R
import com.assaabloy.stg.cliq.go.android.domain.log.Logger
import com.assaabloy.stg.cliq.go.android.main.BaseActivity

open class CylinderEditAccessLogActivity : BaseActivity() {
    private val logger: Logger = Logger(this, TAG)

    private fun setupActionBar() {
        setTitle(getString(R.string.generic_audit_trail))
        enableBackButton()
    }

    fun navigateUpFromSameTask() {
        NavUtils.navigateUpFromSameTask(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val cylinderUuid = intent.getStringExtra(ARG_CYLINDER_UUID)
        setupActionBar()
        // On recreation the fragment manager restores the fragment, so adding it again would give
        // a duplicate.
        if (savedInstanceState == null) {
            val frDetail = CylinderEditAccessLogFragment.newInstance(cylinderUuid)
            setFragment(frDetail, "CylinderEditAccessLogFr")
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        logger.debug(String.format("onOptionsItemSelected(item=[%s])", item))
        return when (item.itemId) {
            // The action-bar back arrow arrives as the home item.
            android.R.id.home -> {
                navigateUpFromSameTask()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    companion object {
        /**
         * Written by CylinderEditAccessLogActivityIntent and read in onCreate.
         */
        const val ARG_CYLINDER_UUID = "CylinderEditAccessLogAc.ARG_CYLINDER_UUID"

        const val TAG = "CylinderEditAccessLogAc"
    }
}
