/*
 * Lazily created single CertificateLoader for the remote programming service. It points the loader
 * at the ssl/cliqremote asset folder and supplies no KeyManagerFactory. getInstance creates the
 * instance on first use under a class lock and logs its creation.
 */
package app.remote;

import app.platform.log.Logger;
import client.backend.CertificateLoader;

import javax.net.ssl.KeyManagerFactory;

class CliqRemoteCertificateHandler extends CertificateLoader {
    private static volatile CliqRemoteCertificateHandler instance;

    static CliqRemoteCertificateHandler getInstance() {
        // Double-checked locking; safe because the instance is volatile
        CliqRemoteCertificateHandler localInstance = instance;
        if (localInstance == null) {
            synchronized (CliqRemoteCertificateHandler.class) {
                // Reads the field again inside the lock, so a thread that waited for the lock does
                // not create a second instance.
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new CliqRemoteCertificateHandler();
                    Logger.debug("RpSslCertificateHandler", String.format("New instance created: " +
                            "[%s])", localInstance));
                }
            }
        }
        return localInstance;
    }

    @Override
    protected KeyManagerFactory getKeyManagerFactory() {
        return null;
    }

    @Override
    protected String getAssetFolder() {
        return "ssl/cliqremote";
    }
}
