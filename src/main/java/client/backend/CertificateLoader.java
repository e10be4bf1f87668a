/*
 * Replaces the TLS trust of an OkHttp client with the certificates shipped in one asset folder.
 * addTrustedCas lists that folder, parses every file in it as an X.509 certificate, stores them in
 * a fresh in-memory key store, builds a trust manager factory and a TLS SSLContext from that
 * store, and installs the socket factory together with its X509 trust manager on the builder.
 * Subclasses choose the folder and an optional key manager factory for client keys. Failures along
 * the path surface as the unchecked CertificateLoadException before the builder is touched.
 */
package client.backend;

import static java.lang.String.format;

import android.content.res.AssetManager;

import app.platform.log.Logger;

import okhttp3.OkHttpClient;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public abstract class CertificateLoader {

    private final Logger logger = new Logger(this, "AbstractSslCHandler");

    protected CertificateLoader() {
    }

    /**
     * Order matters: the store is created and loaded empty before certificates are added, since a
     * KeyStore that was never loaded rejects containsAlias and setCertificateEntry.
     */
    private KeyStore loadKeyStore(final AssetManager assetManager) {
        final KeyStore keyStore = createEmptyKeyStore();
        final List<X509Certificate> certificates = readCertificates(assetManager, getCertificateFileNames(assetManager));
        addCertificatesToStore(keyStore, certificates);

        return keyStore;
    }

    /**
     * A new factory is fetched for each parsed certificate; X.509 is the certificate type every
     * Java platform must support.
     */
    private static CertificateFactory createCertificateFactory() {
        try {
            return CertificateFactory.getInstance("X.509");
        } catch (CertificateException e) {
            throw new CertificateLoadException("Error getting Certificate factory.", e);
        }
    }

    private X509Certificate readCertificate(final AssetManager assetManager, final String assetPath) {
        try {
            // try-with-resources closes the asset stream even when parsing throws; a single
            // unreadable file aborts the whole load rather than being skipped.
            try (final BufferedInputStream inputStream = new BufferedInputStream(assetManager.open(assetPath))) {
                final X509Certificate certificate = parseCertificate(inputStream);
                logger.verbose(format("Successfully read cert from [%s]. (issuerDN=[%s], keyUsage=[%s], subjectDN=[%s])",
                        assetPath,
                        certificate.getIssuerDN(),
                        Arrays.toString(certificate.getKeyUsage()),
                        certificate.getSubjectDN()));

                return certificate;
            }
        } catch (IOException e) {
            throw new CertificateLoadException(format("Failed to read certificate file=[%s]", assetPath), e);
        }
    }

    private static X509Certificate parseCertificate(final InputStream inputStream) {
        final CertificateFactory certificateFactory = createCertificateFactory();

        try {
            // generateCertificate reads one certificate from the stream; the ClassCastException
            // branch covers a factory returning another Certificate type.
            return (X509Certificate) certificateFactory.generateCertificate(inputStream);
        } catch (final CertificateException e) {
            throw new CertificateLoadException("Error parsing CER file.", e);
        } catch (ClassCastException e) {
            throw new CertificateLoadException("Certificate was not a X509Certificate.", e);
        }
    }

    /**
     * Prepends the folder path, e.g. prefix "certs/" and names ["a.cer", "b.cer"] give
     * ["certs/a.cer", "certs/b.cer"], the form AssetManager.open expects.
     */
    private static List<String> prefixNames(final String[] fileNames, final String prefix) {
        final List<String> result = new ArrayList<>(fileNames.length);
        for (final String name : fileNames) {
            result.add(prefix + name);
        }
        return result;
    }

    /**
     * Initialising with the custom store makes its certificates the only trust anchors; the
     * platform's default CAs are not included.
     */
    private static TrustManagerFactory createTrustManagerFactory(final KeyStore keyStore) {
        final String trustManagerAlgorithm = TrustManagerFactory.getDefaultAlgorithm();

        try {
            final TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(trustManagerAlgorithm);
            initTrustManagerFactory(trustManagerFactory, keyStore);
            return trustManagerFactory;
        } catch (NoSuchAlgorithmException | KeyStoreException e) {
            throw new CertificateLoadException("Error getting TrustManagerFactory.", e);
        }
    }

    /**
     * OkHttp needs the trust manager alongside the socket factory, so the first X509TrustManager
     * the factory offers is returned.
     */
    private X509TrustManager findX509TrustManager(final TrustManagerFactory trustManagerFactory) {
        for (TrustManager trustManager : trustManagerFactory.getTrustManagers()) {
            if (trustManager instanceof X509TrustManager) {
                return (X509TrustManager) trustManager;
            }
        }
        throw new CertificateLoadException("Could not find an X509TrustManager!");
    }

    private void addCertificatesToStore(final KeyStore keyStore, final Iterable<X509Certificate> certificates) {
        for (X509Certificate cert : certificates) {
            try {
                // The alias joins the subject DN with the certificate's hash, which Certificate
                // derives from the encoded bytes, so the same certificate file present twice
                // yields the same alias and the duplicate check below fires.
                final String alias = cert.getSubjectDN() + ":" + cert.hashCode();

                if (keyStore.containsAlias(alias)) {
                    // This exception is not a KeyStoreException, so it escapes the catch below and
                    // stops the whole load.
                    throw new CertificateLoadException(format("Error adding certificates to key store. The certificates have duplicate alias (=[%s])!", alias));
                }

                logger.verbose(format("Added certificate (alias=[%s]) to key store.", alias));
                keyStore.setCertificateEntry(alias, cert);
            } catch (KeyStoreException e) {
                // A store error for one certificate is only logged; that certificate is left out
                // and the loop continues with the rest.
                logger.error(format("Failed to add certificate [%s] to key store.", cert), e);
            }
        }
    }

    private static void initTrustManagerFactory(final TrustManagerFactory trustManagerFactory, final KeyStore caKeyStore) throws KeyStoreException {
        trustManagerFactory.init(caKeyStore);
    }

    private static KeyStore createEmptyKeyStore() {
        final String keyStoreType = KeyStore.getDefaultType();

        try {
            final KeyStore keyStore = KeyStore.getInstance(keyStoreType);
            initKeyStore(keyStore);
            return keyStore;
        } catch (KeyStoreException | CertificateException | NoSuchAlgorithmException | IOException e) {
            throw new CertificateLoadException("Error getting KeyStore", e);
        }
    }

    private SSLContext createSslContext(final TrustManagerFactory trustManagerFactory) {
        try {
            final KeyManagerFactory keyManagerFactory = getKeyManagerFactory();
            // A null factory leaves keyManagers null, which SSLContext.init accepts; this class
            // then configures no client key.
            KeyManager[] keyManagers = null;
            if (keyManagerFactory != null) {
                keyManagers = keyManagerFactory.getKeyManagers();
            }
            final SSLContext context = SSLContext.getInstance("TLS");
            context.init(keyManagers, trustManagerFactory.getTrustManagers(), new SecureRandom());
            return context;
        } catch (GeneralSecurityException e) {
            String msg = e.getMessage();
            // Throwable messages may be null, so an empty message is used instead.
            throw new CertificateLoadException(msg == null ? "" : msg, e);
        }
    }

    private static void initKeyStore(final KeyStore keyStore) throws IOException, NoSuchAlgorithmException, CertificateException {
        // load(null, null) initialises an empty store with no password, which makes it usable for
        // the entries added later.
        keyStore.load(null, null);
    }

    public void addTrustedCas(final OkHttpClient.Builder httpClientBuilder, final AssetManager assetManager) {
        logger.debug(format("addTrustedCas(httpClientBuilder=[%s], assetManager=[%s])", httpClientBuilder, assetManager));

        // Each call builds a new store and context from the assets; nothing is kept between calls.
        final KeyStore keyStore = loadKeyStore(assetManager);
        final TrustManagerFactory trustManagerFactory = createTrustManagerFactory(keyStore);
        final SSLContext sslContext = createSslContext(trustManagerFactory);
        final X509TrustManager x509TrustManager = findX509TrustManager(trustManagerFactory);

        httpClientBuilder.sslSocketFactory(sslContext.getSocketFactory(), x509TrustManager);
    }

    public List<String> getCertificateFileNames(AssetManager assetManager) {
        logger.debug(format("getCertificateFileNamesFromAssetFolder(assetManager=[%s])", assetManager));

        final String assetFolder = getAssetFolder();
        String[] fileNames;
        try {
            fileNames = assetManager.list(assetFolder);
        } catch (IOException e) {
            throw new CertificateLoadException(format("Error getting Certificate names (dir=[%s]).", assetFolder), e);
        }
        // A missing or empty folder yields null or zero names; both stop the load here rather than
        // producing an empty trust store.
        if (fileNames == null || fileNames.length <= 0) {
            throw new CertificateLoadException(format("Error getting Certificate names (no assets found; dir=[%s]).", assetFolder));
        }
        return prefixNames(fileNames, assetFolder + "/");
    }

    /**
     * May return null, in which case the TLS context is built without key managers.
     */
    protected abstract KeyManagerFactory getKeyManagerFactory();

    /**
     * Folder inside the app assets, given without a trailing slash; getCertificateFileNames adds
     * the separator.
     */
    protected abstract String getAssetFolder();

    public List<X509Certificate> readCertificates(AssetManager assetManager, Iterable<String> fileNames) {
        logger.debug(format("readCertificatesFromFiles(assetManager=[%s], fileNames=[%s])", assetManager, fileNames));

        final List<X509Certificate> certificates = new ArrayList<>();
        for (String fileName : fileNames) {
            certificates.add(readCertificate(assetManager, fileName));
        }
        // When fed from getCertificateFileNames the list is never empty, since that method throws
        // first; this check covers direct callers passing an empty iterable.
        if (certificates.isEmpty()) {
            throw new CertificateLoadException("Couldn't read any certificates.");
        }
        return certificates;
    }

    /**
     * Unchecked wrapper for every failure in this loader, carrying the underlying cause where
     * there is one.
     */
    public static class CertificateLoadException extends RuntimeException {
        CertificateLoadException(String message) {
            super(message);
        }

        public CertificateLoadException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
