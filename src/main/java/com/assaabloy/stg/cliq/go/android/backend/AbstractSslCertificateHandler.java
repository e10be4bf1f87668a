/*
 * Provides the shared steps for subclasses that add trusted certificate authorities to an OkHttp
 * client builder. A subclass implements addTrustedCas and may supply client keys through
 * getKeyManagerFactory. The helpers chain: a key store, such as the empty one from
 * getEmptyKeyStore, initialises a TrustManagerFactory, which yields either its first
 * X509TrustManager or a TLS SSLContext. Checked security and I/O exceptions from these steps are
 * rethrown as the unchecked SslCertificateHandlingException.
 */
package com.assaabloy.stg.cliq.go.android.backend;

import android.content.res.AssetManager;

import okhttp3.OkHttpClient;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public abstract class AbstractSslCertificateHandler {

    protected AbstractSslCertificateHandler() {
        super();
    }

    /**
     * Loading with a null stream creates an empty, usable store of the platform default type, and
     * a KeyStore must be loaded before it can be used.
     */
    protected static KeyStore getEmptyKeyStore() {
        final String keyStoreType = KeyStore.getDefaultType();
        try {
            final KeyStore keyStore = KeyStore.getInstance(keyStoreType);
            load(keyStore);
            return keyStore;
        } catch (final KeyStoreException | CertificateException | NoSuchAlgorithmException | IOException e) {
            throw new SslCertificateHandlingException("Error getting KeyStore", e);
        }
    }

    private static void load(final KeyStore keyStore) throws IOException, NoSuchAlgorithmException, CertificateException {
        keyStore.load(null, null);
    }

    public abstract void addTrustedCas(OkHttpClient.Builder builder, AssetManager assetManager);

    /**
     * Throws instead of returning null when the factory has no X509TrustManager.
     */
    protected X509TrustManager getFirstAvailableX509TrustManager(final TrustManagerFactory trustManagerFactory) {
        final TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
        for (final TrustManager t : trustManagers) {
            /*
             * Use the first available TrustManager which is an X509TrustManager.
             */
            if (t instanceof X509TrustManager) {
                return (X509TrustManager) t;
            }
        }
        throw new SslCertificateHandlingException("Could not find an X509TrustManager!");
    }

    protected abstract KeyManagerFactory getKeyManagerFactory();

    /**
     * The factory takes its trust anchors from the given key store.
     */
    protected TrustManagerFactory getTrustManagerFactory(final KeyStore keyStore) {
        final String trustManagerFactoryAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
        try {
            final TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(trustManagerFactoryAlgorithm);
            trustManagerFactory.init(keyStore);
            return trustManagerFactory;
        } catch (final NoSuchAlgorithmException | KeyStoreException e) {
            throw new SslCertificateHandlingException("Error getting TrustManagerFactory.", e);
        }
    }

    protected SSLContext sslContextForTrustedCertificates(final TrustManagerFactory trustManagerFactory) {
        try {
            final KeyManagerFactory keyManagerFactory = getKeyManagerFactory();
            // A null factory leaves keyManagers null, so the context presents no client
            // certificate.
            KeyManager[] keyManagers = null;
            if (keyManagerFactory != null) {
                keyManagers = keyManagerFactory.getKeyManagers();
            }

            final SSLContext sslContext = SSLContext.getInstance("TLS");
            // A null factory passes null trust managers, which makes SSLContext.init use the
            // installed providers' default trust managers.
            sslContext.init(keyManagers, trustManagerFactory != null ? trustManagerFactory.getTrustManagers() : null, new SecureRandom());
            return sslContext;
        } catch (final GeneralSecurityException e) {
            final String message = e.getMessage();
            // A null exception message becomes an empty string.
            throw new SslCertificateHandlingException(message == null ? "" : message, e);
        }
    }

    /**
     * An unchecked wrapper, so callers of these helpers need not declare security exceptions.
     */
    public static class SslCertificateHandlingException extends RuntimeException {

        private static final long serialVersionUID = 2968658237647921788L;

        public SslCertificateHandlingException(final String message) {
            super(message);
        }

        public SslCertificateHandlingException(final String message, final Throwable cause) {
            super(message, cause);
        }
    }
}
