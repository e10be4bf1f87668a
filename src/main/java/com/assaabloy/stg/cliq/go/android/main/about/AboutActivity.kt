/*
 * Hosts the About screen: after the base activity setup it logs the saved state, shows an
 * AboutFragment as its content, takes its title from the string resources and turns on the back
 * button.
 */
package com.assaabloy.stg.cliq.go.android.main.about

import android.os.Bundle
import com.assaabloy.stg.cliq.go.android.R
import com.assaabloy.stg.cliq.go.android.domain.log.Logger
import com.assaabloy.stg.cliq.go.android.main.BaseActivity

/**
 * Main "About" screen.
 */
class AboutActivity : BaseActivity() {
    companion object {
        const val TAG = "AboutActivity"
    }

    private val logger = Logger(this, TAG)

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        logger.debug(String.format("onCreate(savedInstanceState=[%s])", savedInstanceState))

        setFragment(AboutFragment(), AboutFragment.TAG)
        title = getString(R.string.generic_about)
        enableBackButton()
    }
}
