/*
 * Hosts the programming-device list screen: it enables the back button, sets the header title,
 * places a BlePdListFragment on a fresh start, and reports the screen to BehaviourTracker on every
 * resume.
 */
package com.assaabloy.stg.cliq.go.android.main.pds

import android.os.Bundle

import com.assaabloy.stg.cliq.go.android.R
import com.assaabloy.stg.cliq.go.android.domain.log.Logger
import com.assaabloy.stg.cliq.go.android.main.BaseActivity
import com.assaabloy.stg.cliq.go.android.main.analytics.BehaviourTracker

class BlePdListActivity : BaseActivity() {

    private val logger = Logger(this, TAG)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        logger.debug(String.format("onCreate(savedInstanceState=[%s])", savedInstanceState))
        enableBackButton()
        title = getString(R.string.com_device_header)

        // A non-null state means the activity is being recreated and Android restores the earlier
        // fragment itself, so adding it again here would stack a second copy.
        if (savedInstanceState == null) {
            setFragment(BlePdListFragment(), "BlePdListFragment")
        }
    }

    override fun onResume() {
        super.onResume()

        BehaviourTracker.trackScreen("Programming Devices")
    }

    companion object {
        private const val TAG = "BlePdListActivity"
    }
}
