/*
 * Hosts the certificate list screen: it places a CertificateListFragment, shows a back button and
 * sets the activation header as the title.
 */
package com.assaabloy.stg.cliq.go.android.main.login.certificate

import android.os.Bundle
import com.assaabloy.stg.cliq.go.android.R
import com.assaabloy.stg.cliq.go.android.domain.log.Logger
import com.assaabloy.stg.cliq.go.android.main.BaseActivity

class CertificateListActivity : BaseActivity() {
    private val logger = Logger(this, TAG)

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        logger.debug(String.format("onCreate(savedInstanceState=[%s])", savedInstanceState))
        // After recreation the fragment manager restores the earlier fragment, so adding it again
        // would stack a second copy.
        if (savedInstanceState == null) {
            setFragment(CertificateListFragment(), "CertificateListFragment")
        }
        enableBackButton()
        setTitle(getString(R.string.activation_header))
    }

    companion object {
        const val TAG = "CertificateListActivity"
    }
}
