/*
 * Hosts the certificate list layout under the activation title. While it is alive it registers an
 * ErrorListener on the shared event bus, and onDestroy unregisters it before calling super.
 */
package com.assaabloy.stg.cliq.go.android.main.login;

import android.app.Activity;
import android.os.Bundle;

import com.assaabloy.stg.cliq.android.common.util.EventBusProvider;
import com.assaabloy.stg.cliq.android.common.util.log.Logger;
import com.assaabloy.stg.cliq.go.android.R;
import com.assaabloy.stg.cliq.go.android.errors.ErrorListener;

public class CertificateListActivity extends Activity {

    public static final String TAG = CertificateListActivity.class.getSimpleName();

    private final Logger logger = new Logger(this, TAG);

    private ErrorListener errorListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logger.debug(String.format("onCreate(savedInstanceState=[%s])", savedInstanceState));
        setContentView(R.layout.activity_certificate_list);
        setTitle(getString(R.string.activation_header));
        errorListener = new ErrorListener(this);
        // registerIfNotRegistered keeps a second registration of the same listener off the bus.
        EventBusProvider.registerIfNotRegistered(errorListener);
    }

    @Override
    protected void onDestroy() {
        // Unregistering here stops the bus from keeping a reference to the destroyed activity
        // through its listener.
        EventBusProvider.unregister(errorListener);
        super.onDestroy();
    }
}
