package standin.device;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for a device part (test only): the "AndroidKeyStore" security provider that an Android
 * device registers and Robolectric lacks. It serves only the KeyStore type "AndroidKeyStore", kept in
 * memory for this JVM (no hardware, no passwords: keys are stored as given). The start installs it
 * before it launches the app, as the device has it; {@link #install()} gives a new, empty store (a new
 * install). Key generation inside the store (KeyPairGenerator with KeyGenParameterSpec) is not served.
 */
public final class AndroidKeyStoreStandIn extends Provider {

    public static final String NAME = "AndroidKeyStore";

    private static final Map<String, Stored> ENTRIES = Collections.synchronizedMap(new LinkedHashMap<>());

    private AndroidKeyStoreStandIn() {
        super(NAME, "1.0", "Stand-in AndroidKeyStore (in memory, test only)");
        putService(new Service(this, "KeyStore", NAME, Spi.class.getName(), null, null) {
            @Override
            public Object newInstance(Object constructorParameter) {
                return new Spi();
            }
        });
    }

    /** Registers the provider (replacing one from an earlier install) with an empty store. */
    public static synchronized void install() {
        ENTRIES.clear();
        Security.removeProvider(NAME);
        Security.addProvider(new AndroidKeyStoreStandIn());
    }

    private static final class Stored {
        final Key key;
        final Certificate[] chain;
        final Certificate certificate;
        final Date date = new Date();

        Stored(Key key, Certificate[] chain, Certificate certificate) {
            this.key = key;
            this.chain = chain;
            this.certificate = certificate;
        }
    }

    public static final class Spi extends KeyStoreSpi {

        @Override
        public Key engineGetKey(String alias, char[] password) {
            final Stored entry = ENTRIES.get(alias);
            return entry == null ? null : entry.key;
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            final Stored entry = ENTRIES.get(alias);
            return entry == null || entry.chain == null ? null : entry.chain.clone();
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            final Stored entry = ENTRIES.get(alias);
            if (entry == null) {
                return null;
            }
            return entry.certificate != null ? entry.certificate
                    : entry.chain != null && entry.chain.length > 0 ? entry.chain[0] : null;
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            final Stored entry = ENTRIES.get(alias);
            return entry == null ? null : entry.date;
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            ENTRIES.put(alias, new Stored(key, chain == null ? null : chain.clone(), null));
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("Encoded keys are not served");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            ENTRIES.put(alias, new Stored(null, null, cert));
        }

        @Override
        public void engineDeleteEntry(String alias) {
            ENTRIES.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            synchronized (ENTRIES) {
                return Collections.enumeration(new java.util.ArrayList<>(ENTRIES.keySet()));
            }
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return ENTRIES.containsKey(alias);
        }

        @Override
        public int engineSize() {
            return ENTRIES.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            final Stored entry = ENTRIES.get(alias);
            return entry != null && entry.key != null;
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            final Stored entry = ENTRIES.get(alias);
            return entry != null && entry.certificate != null;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            synchronized (ENTRIES) {
                for (Map.Entry<String, Stored> e : ENTRIES.entrySet()) {
                    if (cert.equals(engineGetCertificate(e.getKey()))) {
                        return e.getKey();
                    }
                }
            }
            return null;
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            // Kept in memory: nothing to write.
        }

        @Override
        public void engineLoad(InputStream stream, char[] password) {
            // The device store has no file or password: load(null) opens it.
        }
    }
}
