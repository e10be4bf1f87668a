/*
 * Builds the TLS trust settings for enrollment clients. addTrustedCas reads every certificate file
 * under the ssl/cliq assets and stores them in a key store together with the entries of
 * AndroidCAStore. It then sets an SSL socket factory and an X509 trust manager made from that
 * store on the OkHttp builder. A missing folder, an unreadable file or a duplicate alias throws
 * SslCertificateHandlingException, while a failure copying AndroidCAStore is only logged. The
 * handler is one shared instance with no state between calls, so each call rebuilds the store from
 * the assets.
 */
package com.assaabloy.stg.cliq.go.android.backend.enrollment;

import android.content.res.AssetManager;

import com.assaabloy.stg.cliq.go.android.backend.AbstractSslCertificateHandler;
import com.assaabloy.stg.cliq.go.android.domain.log.Logger;

import okhttp3.OkHttpClient;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public final class EnrollmentSslCertificateHandler extends AbstractSslCertificateHandler {
    public static final String TAG = "EnrollmentSslCertificat";
    private static final String SSL_ASSET_DIRECTORY = "ssl/cliq";
    private static EnrollmentSslCertificateHandler instance;

    private final Logger logger = new Logger(this, TAG);

    private EnrollmentSslCertificateHandler() {
    }

    private void addCertificatesToKeyStore(KeyStore keyStore, Iterable<X509Certificate> certificates) {
        for (X509Certificate certificate : certificates) {
            try {
                // The alias joins the subject DN and the hash code. Two files holding the same
                // certificate give equal aliases, since Certificate.hashCode is derived from the
                // encoded form, and the second one aborts the whole load.
                final String alias = certificate.getSubjectDN() + ":" + certificate.hashCode();
                if (keyStore.containsAlias(alias)) {
                    throw new SslCertificateHandlingException(String.format("Error adding certificates to key store. The certificates have duplicate alias (=[%s])!", alias));
                }
                logger.verbose(String.format("Added certificate (alias=[%s]) to key store.", alias));
                keyStore.setCertificateEntry(alias, certificate);
            } catch (final KeyStoreException e) {
                logger.error(String.format("Failed to add certificate [%s] to key store.", certificate), e);
            }
        }

        // Add all certificates from AndroidCAStore as well.
        try {
            final KeyStore androidCAStore = KeyStore.getInstance("AndroidCAStore");
            // Loading with null reads the device's installed CA entries, which are copied under
            // their own aliases, so bundled and device CAs are both trusted. If this fails, only
            // the bundled certificates remain.
            androidCAStore.load(null);

            for (Enumeration<String> aliases = androidCAStore.aliases(); aliases.hasMoreElements(); ) {
                final String alias = aliases.nextElement();
                final KeyStore.Entry entry = androidCAStore.getEntry(alias, null);
                keyStore.setEntry(alias, entry, null);
            }
        } catch (final UnrecoverableEntryException | IOException | NoSuchAlgorithmException | CertificateException | KeyStoreException e) {
            logger.error("Failed to add certificates from AndroidCAStore to key store.", e);
        }
    }

    private static List<String> addPrefix(String[] names, String prefix) {
        final List<String> newNames = new ArrayList<>(names.length);
        for (String name : names) {
            // AssetManager.list returns bare names, so e.g. "root.cer" becomes
            // "ssl/cliq/root.cer", the path open needs.
            newNames.add(prefix + name);
        }
        return newNames;
    }

    private static X509Certificate getCertificate(InputStream cerCertificate) {
        final X509Certificate certificate;
        final CertificateFactory certificateFactory = getCertificateFactory();

        try {
            certificate = (X509Certificate) certificateFactory.generateCertificate(cerCertificate);
        } catch (final CertificateException e) {
            throw new SslCertificateHandlingException("Error parsing CER file.", e);
        } catch (final ClassCastException e) {
            throw new SslCertificateHandlingException("Certificate was not a X509Certificate.", e);
        }
        return certificate;
    }

    private static CertificateFactory getCertificateFactory() {
        final CertificateFactory certificateFactory;
        try {
            certificateFactory = CertificateFactory.getInstance("X.509");
        } catch (final CertificateException e) {
            throw new SslCertificateHandlingException("Error getting Certificate factory.", e);
        }
        return certificateFactory;
    }

    private List<String> getCertificateFileNamesFromAssetFolder(AssetManager assetManager) {
        logger.debug(String.format("getCertificateFileNamesFromAssetFolder(assetManager=[%s])", assetManager));
        final String[] certificateFileNames;
        try {
            certificateFileNames = assetManager.list(SSL_ASSET_DIRECTORY);
        } catch (final IOException e) {
            throw new SslCertificateHandlingException(String.format("Error getting Certificate names (dir=[%s]).", SSL_ASSET_DIRECTORY), e);
        }

        // A missing or empty folder is an error, so addTrustedCas throws before the OkHttp client
        // is built.
        if (certificateFileNames == null || certificateFileNames.length <= 0) {
            throw new SslCertificateHandlingException(String.format("Error getting Certificate names (no assets found; dir=[%s]).", SSL_ASSET_DIRECTORY));
        }

        return addPrefix(certificateFileNames, SSL_ASSET_DIRECTORY + "/");
    }

    private KeyStore getInitializedKeyStore(AssetManager assetManager) {
        // getEmptyKeyStore comes from the base class; all asset certificates are read before any
        // is added, so a bad file stops the load before the store is filled.
        final KeyStore keyStore = getEmptyKeyStore();
        final List<String> certificateFileNames = getCertificateFileNamesFromAssetFolder(assetManager);
        final List<X509Certificate> certificates = readCertificatesFromFiles(assetManager, certificateFileNames);

        addCertificatesToKeyStore(keyStore, certificates);
        return keyStore;
    }

    public static synchronized EnrollmentSslCertificateHandler getInstance() {
        // Synchronized so concurrent first calls create only one handler.
        if (instance == null) {
            instance = new EnrollmentSslCertificateHandler();
        }
        return instance;
    }

    private X509Certificate readCertificateFromFile(AssetManager assetManager, String certFileName) {
        final X509Certificate certificate;

        // try-with-resources closes the asset stream even when parsing throws; only IOException
        // from open or close is wrapped here, as parse errors already arrive as
        // SslCertificateHandlingException.
        try (final InputStream buffer = new BufferedInputStream(assetManager.open(certFileName))) {
            certificate = getCertificate(buffer);
            logger.verbose(String.format("Successfully read cert from [%s]. (issuerDN=[%s], keyUsage=[%s], subjectDN=[%s])", certFileName, certificate.getIssuerDN(), Arrays.toString(certificate.getKeyUsage()), certificate.getSubjectDN()));
        } catch (final IOException e) {
            throw new SslCertificateHandlingException(String.format("Failed to read certificate file=[%s]", certFileName), e);
        }
        return certificate;
    }

    private List<X509Certificate> readCertificatesFromFiles(AssetManager assetManager, Iterable<String> certFileNames) {
        logger.debug(String.format("readCertificatesFromFiles(assetManager=[%s], fileNames=[%s])", assetManager, certFileNames));

        final List<X509Certificate> certificates = new ArrayList<>();

        for (String certFileName : certFileNames) {
            certificates.add(readCertificateFromFile(assetManager, certFileName));
        }

        // Throws if the list is empty, e.g. when no file names were passed.
        if (certificates.isEmpty()) {
            throw new SslCertificateHandlingException("Couldn't read any certificates.");
        }

        return certificates;
    }

    @Override
    public void addTrustedCas(OkHttpClient.Builder okHttpBuilder, AssetManager assetManager) {
        logger.debug(String.format("addTrustedCas(httpClientBuilder=[%s], assetManager=[%s])", okHttpBuilder, assetManager));

        final KeyStore keyStore = getInitializedKeyStore(assetManager);
        final TrustManagerFactory trustManagerFactory = getTrustManagerFactory(keyStore);
        final SSLContext sslContext = sslContextForTrustedCertificates(trustManagerFactory);
        // The same factory feeds both the SSL context and this trust manager, so the socket
        // factory and the trust manager OkHttp gets rest on the same key store.
        final X509TrustManager x509TrustManager = getFirstAvailableX509TrustManager(trustManagerFactory);

        okHttpBuilder.sslSocketFactory(sslContext.getSocketFactory(), x509TrustManager);
    }

    @Override
    protected KeyManagerFactory getKeyManagerFactory() {
        // No key manager factory is supplied; only trust settings are configured here.
        return null;
    }
}
