/*
 * Supplies the certificate settings for remote programming connections through one lazily created
 * shared instance. Certificates come from the ssl/cliqremote asset folder, host names are checked
 * with OkHttp's standard verifier, and no client key manager is provided.
 */
package com.assaabloy.stg.cliq.go.android.backend.remoteprogramming;

import com.assaabloy.stg.cliq.android.common.util.log.Logger;
import client.backend.CertificateLoader;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.KeyManagerFactory;

import okhttp3.internal.tls.OkHostnameVerifier;

public class RpSslCertificateHandler extends CertificateLoader {
    public static final String TAG = "RpSslCertificateHandler";
    
    private static volatile RpSslCertificateHandler instance;


    public static RpSslCertificateHandler getInstance() {
        RpSslCertificateHandler result = instance; // local variable to help avoid repeated volatile reads

        // Double-checked locking: the volatile field and the second read inside the lock mean that
        // threads racing on first use create only one instance.
        if (result == null) {
            synchronized (RpSslCertificateHandler.class) {
                result = instance;

                if (result == null) {
                    instance = result = new RpSslCertificateHandler();
                    Logger.debug(TAG, String.format("New instance created: [%s])", result));
                }
            }
        }

        return result;
    }


    @Override
    protected String getAssetFolder() {
        return "ssl/cliqremote";
    }


    protected HostnameVerifier getHostnameVerifier() {
        return OkHostnameVerifier.INSTANCE;
    }


    @Override
    protected KeyManagerFactory getKeyManagerFactory() {
        // No client key manager
        return null;
    }
}
