/*
 * Holds the client certificate and private key used for TLS client authentication, and turns them
 * into key managers and OkHttp socket settings. setCredential stores a new certificate and key,
 * test-builds a key manager factory from them, and on success calls every registered listener.
 * getKeyManagerFactory overrides the base class hook and reads the same two fields through
 * getClientKeyStore, which in test mode loads a bundled PKCS12 file instead. One shared instance
 * from getInstance holds this state, so credentials set through it are seen by every caller.
 */
package com.assaabloy.stg.cliq.go.android.backend.administration;

import android.content.res.AssetManager;

import com.assaabloy.stg.cliq.go.android.backend.AbstractSslCertificateHandler;
import com.assaabloy.stg.cliq.go.android.backend.TestModeUtil;
import com.assaabloy.stg.cliq.go.android.backend.Tls12EnablingSocketFactory;
import com.assaabloy.stg.cliq.go.android.domain.log.Logger;

import lombok.SneakyThrows;
import okhttp3.OkHttpClient;

import java.io.IOException;
import java.io.InputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class CwmSslCertificateHandler extends AbstractSslCertificateHandler {
    public static final String TAG = "CwmSslCertificateHandle";
    private static final String CLIENT_CERTIFICATE_TYPE = "PKCS12";
    /**
     * Created lazily by getInstance and never replaced afterwards, so all callers share one
     * credential pair.
     */
    private static CwmSslCertificateHandler instance;

    /**
     * The current client credential; both fields start as null and only setCredential changes
     * them.
     */
    private X509Certificate certificate;
    private Key key;
    private final Logger logger = new Logger(this, TAG);
    /**
     * Keyed by a caller-chosen name, so registering a second listener under the same key replaces
     * the first; ConcurrentHashMap rejects null keys and null listeners with a
     * NullPointerException.
     */
    private final Map<String, Listener> listeners = new ConcurrentHashMap<>();

    private CwmSslCertificateHandler() {
    }

    // The key store helpers rethrow their checked exceptions unchecked, so callers declare them here.
    private KeyStore getClientKeyStore() throws CertificateException, IOException {
        // Test mode swaps in the key store read from the bundled file; otherwise the store is
        // built in memory from the current fields.
        return TestModeUtil.isTestMode() ?
                CallFromTestsOnly.getTestClientKeyStore() :
                getRealClientKeyStore();

    }

    private static char[] getClientKeyStorePassword() {
        // The null real-mode password matches the null entry password set in
        // getRealClientKeyStore, so the key manager factory can recover the key; test mode uses
        // the file's own password.
        return TestModeUtil.isTestMode() ?
                CallFromTestsOnly.TEST_CLIENT_CERTIFICATE_PASSWORD :
                null;
    }

    /**
     * Synchronized so two threads racing on the first call cannot each create their own instance.
     */
    public static synchronized CwmSslCertificateHandler getInstance() {
        if (null == instance) {
            instance = new CwmSslCertificateHandler();
        }
        return instance;
    }

    @SneakyThrows
    private KeyStore getRealClientKeyStore() {
        // The chain holds just the current certificate, with no intermediate certificates.
        final Certificate[] chain = {certificate};

        final KeyStore clientKeyStore = KeyStore.getInstance(CLIENT_CERTIFICATE_TYPE);
        // Loading with a null stream initialises an empty store; setKeyEntry throws
        // KeyStoreException on a store that was never loaded.
        clientKeyStore.load(null, null);
        // Stored under a fixed alias, so the store holds exactly this one key entry.
        clientKeyStore.setKeyEntry("CURRENT", key, null, chain);

        return clientKeyStore;
    }

    private static void init(final TrustManagerFactory aTrustManagerFactory,
                             final KeyStore aTrustChain) throws KeyStoreException {
        aTrustManagerFactory.init(aTrustChain);
    }

    private void notifyListeners() {
        // Runs each listener on the caller's thread; the map's weakly consistent iteration
        // tolerates registrations made during the loop, which may or may not be reached.
        for (final Listener listener : listeners.values()) {
            listener.onChange(this);
        }
    }

    private SSLContext sslContextForDefaultTrustedCertificates() {
        return sslContextForTrustedCertificates(null);
    }

    private static String toLogString(final X509Certificate certificate) {
        // A null certificate throws NullPointerException here, so setCredential fails on it before
        // any field changes.
        return certificate.getSubjectDN() + "";
    }

    @Override
    public void addTrustedCas(final OkHttpClient.Builder httpClientBuilder, final AssetManager assetManager) {
        logger.debug(
                String.format(
                        "addTrustedCas(httpClientBuilder=[%s], assetManager=[%s])",
                        httpClientBuilder,
                        assetManager
                )
        );


        // Built by the base class from a null trusted-certificate argument; only its socket
        // factory is used below.
        final SSLContext sslContext = sslContextForDefaultTrustedCertificates();

        final String trustManagerFactoryAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
        TrustManagerFactory trustManagerFactory;
        try {
            trustManagerFactory = TrustManagerFactory.getInstance(trustManagerFactoryAlgorithm);
            // The factory is initialised from the base class's getEmptyKeyStore, and the first
            // X509TrustManager it yields is handed to OkHttp next to the socket factory, since
            // OkHttp takes both together.
            init(trustManagerFactory, getEmptyKeyStore());

            final X509TrustManager trustManager = getFirstAvailableX509TrustManager(trustManagerFactory);

            // The wrapper around the context's socket factory applies to every connection this
            // builder creates.
            httpClientBuilder.sslSocketFactory(new Tls12EnablingSocketFactory(sslContext.getSocketFactory()), trustManager);
        } catch (NoSuchAlgorithmException | KeyStoreException e) {
            throw new SslCertificateHandlingException("Error getting TrustManagerFactory.", e);
        }
    }

    @Override
    protected KeyManagerFactory getKeyManagerFactory() {
        final KeyManagerFactory kmf;
        try {
            kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            // Rebuilt on every call from whatever credential is current, so it reflects the latest
            // successful setCredential.
            kmf.init(getClientKeyStore(), getClientKeyStorePassword());
            return kmf;
        } catch (final NoSuchAlgorithmException | CertificateException | UnrecoverableKeyException | KeyStoreException | IOException e) {
            final String message = e.getMessage();
            // A null exception message is passed on as an empty string.
            throw new SslCertificateHandlingException(message == null ? "" : message, e);
        }
    }

    public void registerListener(final String key, final Listener listener) {
        // A listener is called only on later successful setCredential calls, not on registration.
        listeners.put(key, listener);
    }

    public void setCredential(final X509Certificate certificate, final Key key) {
        logger.debug(
                String.format(
                        "setCredential(certificate=[%s], key=[%s])",
                        toLogString(certificate),
                        key == null ? null : key.getAlgorithm()
                )
        );

        // Fields are replaced before validation. If the key store cannot be built, the previous
        // credential is restored and listeners are not notified.
        final X509Certificate previousCertificate = this.certificate;
        final Key previousKey = this.key;
        this.certificate = certificate;
        this.key = key;

        final KeyManagerFactory newKeyManagerFactory;
        try {
            newKeyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        } catch (final NoSuchAlgorithmException e) {
            final String message = e.getMessage();
            throw new SslCertificateHandlingException(message == null ? "" : message, e);
        }

        try {
            // This factory is only a trial proving the certificate and key form a loadable store;
            // it is then discarded, and getKeyManagerFactory builds its own from the stored
            // fields.
            newKeyManagerFactory.init(getClientKeyStore(), getClientKeyStorePassword());
        } catch (final NoSuchAlgorithmException | CertificateException | UnrecoverableKeyException | KeyStoreException | IOException e) {
            this.certificate = previousCertificate;
            this.key = previousKey;
            final String message = e.getMessage();
            throw new SslCertificateHandlingException(message == null ? "" : message, e);
        }

        // Reached only after the trial succeeds, so listeners never see a credential that failed
        // to load.
        notifyListeners();
    }

    /**
     * Package-private, so only code in this package can implement it; onChange passes the handler
     * itself so the listener can read its new state.
     */
    interface Listener {
        void onChange(final CwmSslCertificateHandler cwmSslCertificateHandler);
    }

    /**
     * Provides the client key store used in test mode.
     */
    public static final class CallFromTestsOnly {
        private static final String TEST_CLIENT_CERTIFICATE_FILE = "src/test/resources/3-AESTestSyst003-137412b8-4a00-11e4-9e35-164230d1df67.p12";
        private static final char[] TEST_CLIENT_CERTIFICATE_PASSWORD = "TEST_PASSWORD_PLACEHOLDER".toCharArray();

        private CallFromTestsOnly() {
        }

        @SneakyThrows
        private static KeyStore getTestClientKeyStore() {
            // The file is looked up through the context class loader; if it is missing the stream
            // is null, KeyStore.load with a null stream yields an empty store instead of failing,
            // and try-with-resources skips closing a null resource.
            try (final InputStream assetInputStream = Thread.currentThread().getContextClassLoader().getResourceAsStream(TEST_CLIENT_CERTIFICATE_FILE)) {

                final KeyStore clientKeyStore = KeyStore.getInstance(CLIENT_CERTIFICATE_TYPE);
                clientKeyStore.load(assetInputStream, TEST_CLIENT_CERTIFICATE_PASSWORD);
                return clientKeyStore;
            }
        }
    }
}
