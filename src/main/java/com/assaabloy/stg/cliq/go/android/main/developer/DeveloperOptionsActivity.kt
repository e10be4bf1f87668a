/*
 * Hosts the developer options screen: on creation it enables back navigation, takes its title from
 * the generic settings string and installs one DeveloperOptionsFragment under that fragment's tag,
 * which then handles all the option logic.
 */
package com.assaabloy.stg.cliq.go.android.main.developer

import android.os.Bundle
import com.assaabloy.stg.cliq.go.android.R
import com.assaabloy.stg.cliq.go.android.domain.log.Logger
import com.assaabloy.stg.cliq.go.android.main.BaseActivity

class DeveloperOptionsActivity : BaseActivity() {

    companion object {
        const val TAG = "DeveloperOptionsActivit"
    }

    private val logger = Logger(this, TAG)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        logger.verbose("onCreate(savedInstanceState=[%s])".format(savedInstanceState))
        enableBackButton()
        title = resources.getString(R.string.generic_settings)
        setFragment(DeveloperOptionsFragment(), DeveloperOptionsFragment.TAG)
    }
}
