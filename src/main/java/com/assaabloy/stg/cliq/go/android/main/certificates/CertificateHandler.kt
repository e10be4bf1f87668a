package com.assaabloy.stg.cliq.go.android.main.certificates

import android.util.Base64

import com.assaabloy.stg.cliq.go.android.backend.TestModeUtil
import com.assaabloy.stg.cliq.go.android.domain.log.Logger

import org.bouncycastle.jce.PKCS10CertificationRequest

import java.io.ByteArrayInputStream
import java.io.IOException
import java.security.InvalidKeyException
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.SignatureException
import java.security.UnrecoverableKeyException
import java.security.cert.Certificate
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.Enumeration

import javax.security.auth.x500.X500Principal

object CertificateHandler {

    const val TAG = "CertificateHandler"
    private val logger = Logger(this, TAG)

    /**
     * Generates CSR from the provided key pair. CSR can be used to generate certificate for authentication.
     *
     * Throws CannotGenerateCsrException if CSR cannot be generated.
     */
    @JvmStatic
    @Throws(CannotGenerateCsrException::class)
    fun generateCsr(keyPair: KeyPair) : String {
        // Every request carries this same fixed subject, so no system or account identifier goes
        // into the CSR.
        val x500Name  = X500Principal("CN=Test V3 Certificate")
        val signer : PKCS10CertificationRequest
        // Each checked failure is wrapped, so callers handle one exception type.
        try {
            signer = PKCS10CertificationRequest("SHA256withRSA", x500Name, keyPair.public, null, keyPair.private, "Conscrypt")
        } catch (e : NoSuchAlgorithmException) {
            throw CannotGenerateCsrException(e)
        } catch (e : NoSuchProviderException) {
            throw CannotGenerateCsrException(e)
        } catch (e : InvalidKeyException) {
            throw CannotGenerateCsrException(e)
        } catch (e : SignatureException) {
            throw CannotGenerateCsrException(e)
        }
        // Base64.DEFAULT breaks lines at 76 characters and ends with a newline, so the END marker
        // starts on its own line.
        return CERTIFICATE_REQUEST_BEGIN + Base64.encodeToString(signer.encoded, Base64.DEFAULT) + CERTIFICATE_REQUEST_END
    }

    /**
     * Returns true if there is at least one certificate.
     */
    fun hasAnyCertificate(): Boolean {
        return try {
            // In test mode a new empty PKCS12 store is checked, so this returns false and the
            // device store is never opened.
            val keyStore = if (TestModeUtil.isTestMode()) CallFromTestsOnly.getEmptyTestClientKeyStore() else loadKeyStore()
            keyStore.size() > 0
        } catch (e: KeyStoreException) {
            logger.error(e.message, e)
            throw CannotLoadCertificateException(e)
        } catch (e: IOException) {
            logger.error(e.message, e)
            throw CannotLoadCertificateException(e)
        } catch (e: NoSuchAlgorithmException) {
            logger.error(e.message, e)
            throw CannotLoadCertificateException(e)
        } catch (e: CertificateException) {
            logger.error(e.message, e)
            throw CannotLoadCertificateException(e)
        }
    }

    /**
     * Stores key pair in the keystore.
     *
     * @param mksId
     *          System identifier. It is used to make unique key alias.
     * @param accountId
     *          account identifier. It is used to make unique key alias.
     * @param keyPair
     *          key pair for which certificate will be stored.
     * @param signedCertificate
     *          certificate
     * @throws CannotStoreCertificateException if certificate cannot be stored.
     */
    @JvmStatic
    @Throws(CannotStoreCertificateException::class)
    fun storeCertificate(mksId: String, accountId: String,
                             keyPair: KeyPair, signedCertificate: String) {
        // The alias is mksId#accountId, e.g. "A1" and "7" give "A1#7". An entry already stored
        // under that alias is overwritten by setKeyEntry.
        try {
            // Load Android KeyStore
            val keyStore = KeyStore.getInstance(ANDROID_KEY_STORE)
            // AndroidKeyStore is loaded with null because it has no file or password; it must be
            // loaded before any entry is read or written.
            keyStore.load(null)

            // Build the unique alias from system and account identifiers.
            val alias : String = mksId + "#" + accountId

            // Build the certificate from the signed PEM string
            val certificate = generateCompleteCertificate(signedCertificate)

            // Store the keys in the KeyStore.
            keyStore.setKeyEntry(alias, keyPair.private, null, arrayOf(certificate))
        } catch (e: KeyStoreException) {
            throw CannotStoreCertificateException(e)
        } catch (e: CertificateException) {
            throw CannotStoreCertificateException(e)
        } catch (e: NoSuchAlgorithmException) {
            throw CannotStoreCertificateException(e)
        } catch (e: IOException) {
            throw CannotStoreCertificateException(e)
        }
    }

    /**
     * Returns stored certificate.
     *
     * @param alias
     *          certificate alias (unique for one keypair/certificate). Certificate
     *          could be removed from keystore by supplying same alias if it already
     *          exists.
     * @return certificate
     * @throws CertificateAliasDoesNotExistException if such alias does not exist.
     * @throws CannotLoadCertificateException if certificate cannot be loaded.
     */
    @Throws(CertificateAliasDoesNotExistException::class)
    fun getCertificate(alias: String): X509Certificate {
        logger.debug(String.format("getCertificate(alias=[%s])", alias))
        var certificate: java.security.cert.Certificate? = null
        try {
            val keyStore = loadKeyStore()
            certificate = keyStore.getCertificate(alias)
        } catch (e: CertificateException) {
            logger.error(e.message, e)
            throw CannotLoadCertificateException(e)
        } catch (e: NoSuchAlgorithmException) {
            logger.error(e.message, e)
            throw CannotLoadCertificateException(e)
        } catch (e: KeyStoreException) {
            logger.error(e.message, e)
            throw CannotLoadCertificateException(e)
        } catch (e: IOException) {
            logger.error(e.message, e)
            throw CannotLoadCertificateException(e)
        }

        // A missing alias makes getCertificate return null, which fails this check just as a
        // non-X.509 entry does. Both end in CertificateAliasDoesNotExistException.
        if (certificate is X509Certificate) {
            return certificate
        } else {
            throw CertificateAliasDoesNotExistException("Could not find alias: " + alias)
        }
    }

    /**
     * Returns stored key.
     *
     * @param alias
     *          key alias (unique for one keypair/certificate). Certificate
     *          could be removed from keystore by supplying same alias.
     * @return key
     * @throws CannotLoadCertificateException if key cannot be loaded.
     */
    fun getKey(alias: String): Key {
        logger?.debug(String.format("getKey(alias=[%s])", alias))
        try {
            val keyStore = loadKeyStore()
            // storeCertificate saves keys with a null password, so they are read back with null.
            val keyPair : Key? = keyStore.getKey(alias, null)
            // A missing alias throws the same unchecked exception as a load failure. The catches
            // below do not handle it, so it reaches the caller unchanged.
            return keyPair ?: throw CannotLoadCertificateException("Could not find alias: " + alias)
        } catch (e: CertificateException) {
            logger?.error(e.message, e)
            throw CannotLoadCertificateException(e)
        } catch (e: NoSuchAlgorithmException) {
            logger?.error(e.message, e)
            throw CannotLoadCertificateException(e)
        } catch (e: KeyStoreException) {
            logger?.error(e.message, e)
            throw CannotLoadCertificateException(e)
        } catch (e: UnrecoverableKeyException) {
            logger?.error(e.message, e)
            throw CannotLoadCertificateException(e)
        } catch (e: IOException) {
            logger?.error(e.message, e)
            throw CannotLoadCertificateException(e)
        }
    }

    /**
     * Get certificates stored in key store.
     *
     * @return map with certificate alias - certificate pairs.
     * @throws CannotLoadCertificateException if certificate cannot be loaded.
     */
    fun getAllCertificates() : Map<String, X509Certificate> {
        logger?.debug("getAllCertificates()")
        val certificateMap = HashMap<String, X509Certificate>()
        try {
            // In test mode the store is always empty, so an empty map is returned.
            val keyStore = if (TestModeUtil.isTestMode()) CallFromTestsOnly.getEmptyTestClientKeyStore() else loadKeyStore()
            val aliases : Enumeration<String> = keyStore.aliases()
            while (aliases.hasMoreElements()) {
                val alias = aliases.nextElement()
                val certificate = keyStore.getCertificate(alias)
                // Every entry is expected to hold an X.509 certificate, because the cast applies
                // to each alias in turn.
                certificateMap[alias!!] = certificate as X509Certificate
            }
        } catch (e: CertificateException) {
            throw CannotLoadCertificateException(e)
        } catch (e: NoSuchAlgorithmException) {
            throw CannotLoadCertificateException(e)
        } catch (e: KeyStoreException) {
            throw CannotLoadCertificateException(e)
        } catch (e: IOException) {
            throw CannotLoadCertificateException(e)
        }

        return certificateMap
    }

    /**
     * Deletes stored keyPair and certificate.
     *
     * @param alias
     *          keyPair and certificate alias.
     * @throws CannotLoadCertificateException if certificate cannot be loaded.
     */
    @JvmStatic
    fun deleteCertificate(alias: String?) {
        try {
            // In test mode the delete runs on a temporary empty store, so no device entry is
            // removed.
            val keyStore = if (TestModeUtil.isTestMode()) CallFromTestsOnly.getEmptyTestClientKeyStore() else loadKeyStore()
            keyStore.deleteEntry(alias)
        } catch (e: CertificateException) {
            logger.error(String.format("Could not delete certificate: %s", alias), e)
            throw CannotLoadCertificateException(e)
        } catch (e: NoSuchAlgorithmException) {
            logger.error(String.format("Could not delete certificate: %s", alias), e)
            throw CannotLoadCertificateException(e)
        } catch (e: KeyStoreException) {
            logger.error(String.format("Could not delete certificate: %s", alias), e)
            throw CannotLoadCertificateException(e)
        } catch (e: IOException) {
            logger.error(String.format("Could not delete certificate: %s", alias), e)
            throw CannotLoadCertificateException(e)
        }
    }

    /**
     * Generates new keypair.
     *
     * @return new keypair.
     * @throws NoSuchAlgorithmException
     *           if the RSA algorithm is not available.
     */
    @JvmStatic
    @Throws(NoSuchAlgorithmException::class)
    fun generateKeyPair(): KeyPair {
        // No provider is named, so the pair is made in memory by the default provider rather than
        // inside AndroidKeyStore. storeCertificate later imports its private key.
        val keyPairGenerator = KeyPairGenerator.getInstance("RSA")
        val keyPair = keyPairGenerator.generateKeyPair()
        return keyPair
    }

    /**
     * Extracts CN (common name) from certificate.
     *
     * @param certificate Certificate
     * @return Common name (CN) of the certificate subject
     */
    @JvmStatic
    fun getCommonName(certificate: X509Certificate): String? {
        return getPropertyFromSubjectName(certificate, PROPERTY_COMMON_NAME)
    }

    /**
     *
     * Extracts OU (organizational unit) from certificate.
     *
     * @param certificate Certificate
     * @return Organizational unit OU of the certificate subject
     */
    @JvmStatic
    fun getOrganizationalUnit(certificate: X509Certificate): String? {
        return getPropertyFromSubjectName(certificate, PROPERTY_ORGANIZATIONAL_UNIT)
    }

    /**
     * getName() returns RFC 2253 text such as "CN=lock1,OU=site2". For "OU" this returns "site2".
     * The first matching part wins, and null means the property is absent.
     */
    private fun getPropertyFromSubjectName(certificate: X509Certificate, property: String): String? {
        val subjectX500Principal = certificate.subjectX500Principal
        val name = subjectX500Principal.name
        val parts = splitOnUnescapedCommas(name)
        for (part in parts) {
            val matchIndex = part.indexOf(property + "=")
            if (matchIndex >= 0) {
                return part.substring(matchIndex + property.length + 1)
            }
        }
        return null
    }

    /** Splits an RFC 2253 name on its unescaped commas and drops the escaping backslashes. */
    private fun splitOnUnescapedCommas(name: String): List<String> {
        val parts = ArrayList<String>()
        val part = StringBuilder()
        var i = 0
        while (i < name.length) {
            when (name[i]) {
                '\\' -> if (i + 1 < name.length) part.append(name[++i])
                ',' -> { parts.add(part.toString()); part.setLength(0) }
                else -> part.append(name[i])
            }
            i++
        }
        parts.add(part.toString())
        return parts
    }

    @Throws(CertificateException::class)
    private fun generateCompleteCertificate(signedCertificate: String): java.security.cert.Certificate {
        var compile = signedCertificate

        // Only the PEM markers are removed. Line breaks left behind are skipped by the Android
        // Base64 decoder, so multi-line PEM input is accepted.
        compile = compile.replace(CERTIFICATE_BEGIN, "")
        compile = compile.replace(CERTIFICATE_END, "")
        val decodeCertificate = Base64.decode(compile, Base64.DEFAULT)

        val cFacatory = CertificateFactory.getInstance("X.509")
        return cFacatory.generateCertificate(ByteArrayInputStream(decodeCertificate) )
    }

    @Throws(IOException::class, KeyStoreException::class, NoSuchAlgorithmException::class, CertificateException::class)
    private fun loadKeyStore(): KeyStore {
        // A new instance is loaded on each call, so every read sees the current entries.
        val keyStore = KeyStore.getInstance(ANDROID_KEY_STORE)
        keyStore.load(null)
        return keyStore
    }

    object CallFromTestsOnly {
        private const val CLIENT_CERTIFICATE_TYPE = "PKCS12"

        @Throws(IOException::class, KeyStoreException::class, NoSuchAlgorithmException::class, CertificateException::class)
        fun getEmptyTestClientKeyStore() : KeyStore {
            // load(null, null) creates an empty in-memory store. Nothing written to it is kept
            // beyond the returned object.
            val clientKeyStore = KeyStore.getInstance(CLIENT_CERTIFICATE_TYPE)
            clientKeyStore.load(null, null)
            return clientKeyStore
        }
    }


    /**
     * Unchecked and private, so callers outside this object can only catch it as a
     * RuntimeException.
     */
    private class CannotLoadCertificateException : RuntimeException {

        constructor(message: String) : super(message)
        constructor(e: Exception) : super(e)

        companion object {

            private const val serialVersionUID = -5366702006717814251L
        }
    }

    class CannotGenerateCsrException(e : Exception) : Exception(e) {
        companion object {
            private const val serialVersionUID = 5723667168589981399L
        }
    }

    class CannotStoreCertificateException(e : Exception) : Exception(e) {
        companion object {
            private const val serialVersionUID = 72412930602453033L
        }
    }
}
