package standin;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Date;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;

/**
 * The stand-in's own certificate authority: a fixed CA (PEM files committed as test data) that
 * issues the servers' TLS certificate at start and signs the clients' certificate requests.
 */
final class Pki {

    static final String CA_CERT_FILE = "standin-ca.pem";
    static final String CA_KEY_FILE = "standin-ca.key.pem";
    static final String TRUST_STORE_FILE = "standin-truststore.p12";
    static final String TRUST_STORE_PASSWORD = "changeit";

    private static final String SIGNATURE_ALGORITHM = "SHA256withRSA";
    private static final SecureRandom RANDOM = new SecureRandom();

    private final X509Certificate caCertificate;
    private final PrivateKey caKey;

    private Pki(final X509Certificate caCertificate, final PrivateKey caKey) {
        this.caCertificate = caCertificate;
        this.caKey = caKey;
    }

    static Pki load(final Path caDirectory) throws IOException, GeneralSecurityException {
        final X509Certificate certificate = parseCertificate(Files.readString(caDirectory.resolve(CA_CERT_FILE)));
        final PrivateKey key;
        try (Reader reader = Files.newBufferedReader(caDirectory.resolve(CA_KEY_FILE), StandardCharsets.US_ASCII);
             PEMParser parser = new PEMParser(reader)) {
            final Object object = parser.readObject();
            final JcaPEMKeyConverter converter = new JcaPEMKeyConverter();
            if (object instanceof PEMKeyPair) {
                key = converter.getPrivateKey(((PEMKeyPair) object).getPrivateKeyInfo());
            } else if (object instanceof org.bouncycastle.asn1.pkcs.PrivateKeyInfo) {
                key = converter.getPrivateKey((org.bouncycastle.asn1.pkcs.PrivateKeyInfo) object);
            } else {
                throw new IOException("No private key in " + caDirectory.resolve(CA_KEY_FILE));
            }
        }
        return new Pki(certificate, key);
    }

    /**
     * Makes a new CA and writes its certificate, key and a PKCS12 trust store holding the
     * certificate into the folder. The certificate is valid from 2020 to 2049, so machines with
     * an early clock accept it too.
     */
    static void writeNewCa(final Path caDirectory) throws IOException, GeneralSecurityException {
        final KeyPair keyPair = newRsaKeyPair();
        final X500Name name = new X500NameBuilder(BCStyle.INSTANCE)
                .addRDN(BCStyle.CN, "Stand-in Test CA")
                .addRDN(BCStyle.O, "Stand-in servers (test data)")
                .build();
        final Date notBefore = Date.from(ZonedDateTime.of(2020, 1, 1, 0, 0, 0, 0, ZoneOffset.UTC).toInstant());
        final Date notAfter = Date.from(ZonedDateTime.of(2049, 12, 31, 0, 0, 0, 0, ZoneOffset.UTC).toInstant());
        final JcaX509ExtensionUtils extensionUtils = new JcaX509ExtensionUtils();
        final X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(
                name, serial(), notBefore, notAfter, name, keyPair.getPublic())
                .addExtension(Extension.basicConstraints, true, new BasicConstraints(true))
                .addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign))
                .addExtension(Extension.subjectKeyIdentifier, false, extensionUtils.createSubjectKeyIdentifier(keyPair.getPublic()));
        final X509Certificate certificate = sign(builder, keyPair.getPrivate());

        Files.createDirectories(caDirectory);
        Files.writeString(caDirectory.resolve(CA_CERT_FILE), toPem(certificate), StandardCharsets.US_ASCII);
        Files.writeString(caDirectory.resolve(CA_KEY_FILE), toPem(keyPair.getPrivate()), StandardCharsets.US_ASCII);

        final KeyStore trustStore = KeyStore.getInstance("PKCS12");
        trustStore.load(null, null);
        trustStore.setCertificateEntry("standin-ca", certificate);
        try (OutputStream out = Files.newOutputStream(caDirectory.resolve(TRUST_STORE_FILE))) {
            trustStore.store(out, TRUST_STORE_PASSWORD.toCharArray());
        }
    }

    /**
     * Writes a PKCS12 trust store (password {@link #TRUST_STORE_PASSWORD}) holding the CAs this
     * JVM trusts by default plus the stand-in CA, for -Djavax.net.ssl.trustStore in the JVM that
     * runs the app: the clients that use the platform's CAs (directory, administration) then
     * accept the stand-in's servers and still reach public hosts.
     */
    void writeTrustStore(final Path file) throws IOException, GeneralSecurityException {
        final KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        final TrustManagerFactory platform = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        platform.init((KeyStore) null);
        int index = 0;
        for (final javax.net.ssl.TrustManager trustManager : platform.getTrustManagers()) {
            if (trustManager instanceof javax.net.ssl.X509TrustManager) {
                for (final X509Certificate certificate : ((javax.net.ssl.X509TrustManager) trustManager).getAcceptedIssuers()) {
                    if (!certificate.equals(caCertificate)) {
                        store.setCertificateEntry("platform-" + index++, certificate);
                    }
                }
            }
        }
        store.setCertificateEntry("standin-ca", caCertificate);
        Files.createDirectories(file.toAbsolutePath().getParent());
        final Path temporary = Files.createTempFile(file.toAbsolutePath().getParent(), "truststore", ".tmp");
        try (OutputStream out = Files.newOutputStream(temporary)) {
            store.store(out, TRUST_STORE_PASSWORD.toCharArray());
        }
        Files.move(temporary, file, java.nio.file.StandardCopyOption.REPLACE_EXISTING, java.nio.file.StandardCopyOption.ATOMIC_MOVE);
    }

    X509Certificate getCaCertificate() {
        return caCertificate;
    }

    /**
     * A TLS context for a server that presents a new certificate for the given host name (plus
     * localhost and the loopback addresses) and, when asked for client certificates, trusts only
     * certificates this CA issued.
     */
    SSLContext newServerContext(final String hostName) throws IOException, GeneralSecurityException {
        final KeyPair keyPair = newRsaKeyPair();
        final Instant now = Instant.now();
        final X500Name subject = new X500NameBuilder(BCStyle.INSTANCE)
                .addRDN(BCStyle.CN, hostName)
                .addRDN(BCStyle.O, "Stand-in servers (test data)")
                .build();
        final GeneralNames altNames = new GeneralNames(new GeneralName[]{
                new GeneralName(GeneralName.dNSName, hostName),
                new GeneralName(GeneralName.dNSName, "localhost"),
                new GeneralName(GeneralName.iPAddress, "127.0.0.1"),
                new GeneralName(GeneralName.iPAddress, "::1"),
        });
        final X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(
                caCertificate, serial(),
                Date.from(now.minus(1, ChronoUnit.DAYS)), Date.from(now.plus(365, ChronoUnit.DAYS)),
                subject, keyPair.getPublic())
                .addExtension(Extension.basicConstraints, true, new BasicConstraints(false))
                .addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.keyEncipherment))
                .addExtension(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(KeyPurposeId.id_kp_serverAuth))
                .addExtension(Extension.subjectAlternativeName, false, altNames)
                .addExtension(Extension.authorityKeyIdentifier, false, new JcaX509ExtensionUtils().createAuthorityKeyIdentifier(caCertificate));
        final X509Certificate certificate = sign(builder, caKey);

        final char[] password = "standin".toCharArray();
        final KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(null, null);
        keyStore.setKeyEntry("server", keyPair.getPrivate(), password, new X509Certificate[]{certificate, caCertificate});
        final KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagerFactory.init(keyStore, password);

        final KeyStore trustStore = KeyStore.getInstance("PKCS12");
        trustStore.load(null, null);
        trustStore.setCertificateEntry("standin-ca", caCertificate);
        final TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagerFactory.init(trustStore);

        final SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagerFactory.getKeyManagers(), trustManagerFactory.getTrustManagers(), RANDOM);
        return context;
    }

    /**
     * Checks the request's own signature and issues a client certificate for its public key. The
     * subject is the stand-in's choice: CN = display name, OU = system (left out for an account
     * that holds several systems, which the app shows by CN), UID = account id.
     *
     * @throws IllegalArgumentException when the text is no valid, self-signed request.
     */
    X509Certificate signCsr(final String csrPem, final String commonName, final String organizationalUnit,
                            final String accountId, final int validDays) throws GeneralSecurityException {
        final PKCS10CertificationRequest request = parseCsr(csrPem);
        final PublicKey publicKey;
        try {
            if (!request.isSignatureValid(new JcaContentVerifierProviderBuilder().build(request.getSubjectPublicKeyInfo()))) {
                throw new IllegalArgumentException("The request's signature does not match its key.");
            }
            publicKey = new JcaPKCS10CertificationRequest(request).getPublicKey();
        } catch (org.bouncycastle.operator.OperatorCreationException | org.bouncycastle.pkcs.PKCSException e) {
            throw new IllegalArgumentException("The request's signature can't be checked: " + e.getMessage(), e);
        }

        final X500NameBuilder nameBuilder = new X500NameBuilder(BCStyle.INSTANCE).addRDN(BCStyle.CN, commonName);
        if (organizationalUnit != null) {
            nameBuilder.addRDN(BCStyle.OU, organizationalUnit);
        }
        nameBuilder.addRDN(BCStyle.O, "Stand-in servers (test data)");
        nameBuilder.addRDN(BCStyle.UID, accountId);

        final Instant now = Instant.now();
        try {
            final X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(
                    caCertificate, serial(),
                    Date.from(now.minus(1, ChronoUnit.DAYS)), Date.from(now.plus(validDays, ChronoUnit.DAYS)),
                    nameBuilder.build(), publicKey)
                    .addExtension(Extension.basicConstraints, true, new BasicConstraints(false))
                    .addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.keyEncipherment))
                    .addExtension(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(KeyPurposeId.id_kp_clientAuth))
                    .addExtension(Extension.authorityKeyIdentifier, false, new JcaX509ExtensionUtils().createAuthorityKeyIdentifier(caCertificate));
            return sign(builder, caKey);
        } catch (org.bouncycastle.cert.CertIOException e) {
            throw new GeneralSecurityException(e);
        }
    }

    /**
     * The account id a certificate from {@link #signCsr} carries, or null.
     */
    static String accountIdOf(final X509Certificate certificate) {
        final X500Name subject = X500Name.getInstance(certificate.getSubjectX500Principal().getEncoded());
        final org.bouncycastle.asn1.x500.RDN[] rdns = subject.getRDNs(BCStyle.UID);
        if (rdns.length == 0) {
            return null;
        }
        return rdns[0].getFirst().getValue().toString();
    }

    private static PKCS10CertificationRequest parseCsr(final String csrPem) {
        if (csrPem == null) {
            throw new IllegalArgumentException("No certificate request.");
        }
        // Accepts both "NEW CERTIFICATE REQUEST" and "CERTIFICATE REQUEST" markers, or bare base64.
        final String base64 = csrPem
                .replaceAll("-----(BEGIN|END) (NEW )?CERTIFICATE REQUEST-----", "")
                .replaceAll("\\s", "");
        try {
            return new PKCS10CertificationRequest(java.util.Base64.getDecoder().decode(base64));
        } catch (IllegalArgumentException | IOException | ClassCastException e) {
            throw new IllegalArgumentException("The certificate request can't be read.", e);
        }
    }

    static X509Certificate parseCertificate(final String pem) throws IOException, GeneralSecurityException {
        try (PEMParser parser = new PEMParser(new StringReader(pem))) {
            final Object object = parser.readObject();
            if (!(object instanceof X509CertificateHolder)) {
                throw new IOException("No certificate in PEM text.");
            }
            return new JcaX509CertificateConverter().getCertificate((X509CertificateHolder) object);
        }
    }

    static String toPem(final Object object) {
        final StringWriter writer = new StringWriter();
        try (JcaPEMWriter pemWriter = new JcaPEMWriter(writer)) {
            pemWriter.writeObject(object);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return writer.toString();
    }

    private static X509Certificate sign(final X509v3CertificateBuilder builder, final PrivateKey signingKey)
            throws GeneralSecurityException {
        try {
            final ContentSigner signer = new JcaContentSignerBuilder(SIGNATURE_ALGORITHM).build(signingKey);
            return new JcaX509CertificateConverter().getCertificate(builder.build(signer));
        } catch (org.bouncycastle.operator.OperatorCreationException e) {
            throw new GeneralSecurityException(e);
        }
    }

    private static KeyPair newRsaKeyPair() throws GeneralSecurityException {
        final KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048, RANDOM);
        return generator.generateKeyPair();
    }

    private static BigInteger serial() {
        return new BigInteger(63, RANDOM).add(BigInteger.ONE);
    }
}
