// Stand-in for the device Keystore: an "AndroidKeyStore" java.security provider, which Robolectric
// leaves out. It offers what AndroidKeystoreCrypto asks of it: AES keys made from a
// KeyGenParameterSpec and kept under their alias in a KeyStore of that type (for the life of the
// test JVM), and their KeyInfo. The host has no secure hardware: a StrongBox request fails as on a
// device without one, and KeyInfo reports a software key. The key material stays in the JVM, so the
// JDK's own Cipher does the AES-GCM.
package org.peldalin.host;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;
import android.security.keystore.StrongBoxUnavailableException;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactorySpi;
import javax.crypto.spec.SecretKeySpec;

/**
 * The Keystore keys generated here return their raw bytes from getEncoded, since StoredKey is a
 * SecretKeySpec, while a device Keystore key returns null there and never lets its material into
 * the app process.
 */
public final class HostKeyStore extends Provider {
    private static final String NAME = "AndroidKeyStore";
    private static final Map<String, StoredKey> KEYS = new ConcurrentHashMap<>();

    private HostKeyStore() {
        super(NAME, "1.0", "Host stand-in for the device Keystore");
        put("KeyStore." + NAME, Store.class.getName());
        put("KeyGenerator.AES", Generator.class.getName());
        put("SecretKeyFactory.AES", Factory.class.getName());
    }

    /** Replaces an earlier instance, which may come from another Robolectric class loader. */
    public static void install() {
        Security.removeProvider(NAME);
        Security.addProvider(new HostKeyStore());
    }

    /** An AES key with the spec it was made from, for its KeyInfo. */
    static final class StoredKey extends SecretKeySpec {
        final transient KeyGenParameterSpec spec;

        StoredKey(byte[] material, KeyGenParameterSpec spec) {
            super(material, "AES");
            this.spec = spec;
        }
    }

    public static final class Generator extends KeyGeneratorSpi {
        private KeyGenParameterSpec spec;

        @Override
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec)) {
                throw new InvalidAlgorithmParameterException("KeyGenParameterSpec required");
            }
            spec = (KeyGenParameterSpec) params;
        }

        @Override
        protected SecretKey engineGenerateKey() {
            if (spec == null) throw new IllegalStateException("not initialized");
            if (spec.isStrongBoxBacked()) throw new StrongBoxUnavailableException("no StrongBox");
            // An unset key size (getKeySize not above 0) gives a 256-bit key here, while the
            // device's AES key generator falls back to 128 bits.
            byte[] material = new byte[(spec.getKeySize() > 0 ? spec.getKeySize() : 256) / 8];
            new SecureRandom().nextBytes(material);
            StoredKey key = new StoredKey(material, spec);
            KEYS.put(spec.getKeystoreAlias(), key);
            return key;
        }

        // The Keystore makes keys only from a KeyGenParameterSpec.
        @Override
        protected void engineInit(SecureRandom random) {
            throw new UnsupportedOperationException("KeyGenParameterSpec required");
        }

        @Override
        protected void engineInit(int keySize, SecureRandom random) {
            throw new UnsupportedOperationException("KeyGenParameterSpec required");
        }
    }

    public static final class Factory extends SecretKeyFactorySpi {
        @Override
        protected KeySpec engineGetKeySpec(SecretKey key, Class<?> keySpec)
                throws InvalidKeySpecException {
            if (!(key instanceof StoredKey) || !KeyInfo.class.equals(keySpec)) {
                throw new InvalidKeySpecException("only KeyInfo of a Keystore key");
            }
            KeyGenParameterSpec spec = ((StoredKey) key).spec;
            // Apart from being a software key, this KeyInfo also reports no user authentication
            // and no validity dates whatever the spec asked for, where a device KeyInfo reflects
            // those settings of the key.
            return new KeyInfo(spec.getKeystoreAlias(), false, KeyProperties.ORIGIN_GENERATED,
                    key.getEncoded().length * 8, null, null, null, spec.getPurposes(),
                    spec.getEncryptionPaddings(), new String[0], new String[0], spec.getBlockModes(),
                    false, 0, 0, false, false, false, false, false, false,
                    KeyProperties.SECURITY_LEVEL_SOFTWARE, -1);
        }

        @Override
        protected SecretKey engineGenerateSecret(KeySpec keySpec) throws InvalidKeySpecException {
            throw new InvalidKeySpecException("Keystore keys are not imported");
        }

        @Override
        protected SecretKey engineTranslateKey(SecretKey key) {
            throw new UnsupportedOperationException("Keystore keys are not translated");
        }
    }

    public static final class Store extends KeyStoreSpi {
        @Override
        public void engineLoad(InputStream stream, char[] password) {
        }

        @Override
        public Key engineGetKey(String alias, char[] password) {
            return KEYS.get(alias);
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return KEYS.containsKey(alias);
        }

        @Override
        public void engineDeleteEntry(String alias) {
            KEYS.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(KEYS.keySet());
        }

        @Override
        public int engineSize() {
            return KEYS.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return KEYS.containsKey(alias);
        }

        // The app keeps no certificates and imports no keys.
        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            return null;
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            return null;
        }

        @Override
        public String engineGetCertificateAlias(Certificate certificate) {
            return null;
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            // Every alias gets a null date here, while the device Keystore returns the date its
            // key entry was written.
            return null;
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            throw new UnsupportedOperationException("Keystore keys are generated, not imported");
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException("Keystore keys are generated, not imported");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate certificate) {
            throw new UnsupportedOperationException("no certificates");
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("the Keystore is not exported");
        }
    }
}
