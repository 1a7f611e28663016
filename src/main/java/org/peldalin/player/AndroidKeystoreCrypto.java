package org.peldalin.player;

import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.AEADBadTagException;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Credential-free AES-GCM helper backed by non-exportable Android Keystore keys.
 */
public final class AndroidKeystoreCrypto {
  public static final String KEY_ALIAS = "org.peldalin.player.playlist-storage.aes-gcm";

  private static final String PROVIDER = "AndroidKeyStore";

  /**
   * Separate probe entry, distinct from the real key.
   */
  static final String PROBE_ALIAS = "org.peldalin.player.keystore-probe.alternate";

  private static final String TRANSFORMATION = "AES/GCM/NoPadding";

  private static final int KEY_BITS = 256;

  private static final int NONCE_BYTES = 12;

  private static final int TAG_BYTES = 16;

  private static final int TAG_BITS = TAG_BYTES * 8;

  private static final int MAX_PLAINTEXT_BYTES = 32 * 1024 * 1024;

  private static final int MAX_AAD_BYTES = 64 * 1024;

  /**
   * The smallest envelope is 12 nonce + 16 tag + 1 byte = 29 bytes, because encrypt rejects empty
   * plaintext.
   */
  private static final int MIN_ENVELOPE_BYTES = NONCE_BYTES + TAG_BYTES + 1;

  /**
   * The largest envelope is 12 + 33,554,432 + 16 = 33,554,460 bytes, which is the longest output
   * encrypt can produce.
   */
  private static final int MAX_ENVELOPE_BYTES = NONCE_BYTES + MAX_PLAINTEXT_BYTES + TAG_BYTES;

  private static final SecureRandom RANDOM = new SecureRandom();

  private AndroidKeystoreCrypto() {}

  public static byte[] encrypt(byte[] plaintext, byte[] aad) throws OperationException {
    return encryptForAlias(KEY_ALIAS, plaintext, aad);
  }

  public static byte[] decrypt(byte[] envelope, byte[] aad) throws AuthenticationException, OperationException {
    return decryptForAlias(KEY_ALIAS, envelope, aad);
  }

  /**
   * Returns only key properties, never key material.
   */
  public static String keyInfo() throws OperationException {
    try {
      // Calling this creates the key if it does not exist yet.
      SecretKey key = getOrCreateKey(KEY_ALIAS);
      KeyInfo info = (KeyInfo) SecretKeyFactory.getInstance(key.getAlgorithm(), PROVIDER)
          .getKeySpec(key, KeyInfo.class);
      String securityLevel = "software";
      // getSecurityLevel exists only from API 31. Older devices fall back to
      // isInsideSecureHardware.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        switch (info.getSecurityLevel()) {
          case KeyProperties.SECURITY_LEVEL_SOFTWARE:
            securityLevel = "software";
            break;
          case KeyProperties.SECURITY_LEVEL_TRUSTED_ENVIRONMENT:
            securityLevel = "trusted-environment";
            break;
          case KeyProperties.SECURITY_LEVEL_STRONGBOX:
            securityLevel = "strongbox";
            break;
          default:
            securityLevel = "unknown";
        }
      } else if (info.isInsideSecureHardware()) {
        securityLevel = "secure-hardware";
      }
      return "insideSecureHardware=" + info.isInsideSecureHardware() + ";securityLevel=" + securityLevel;
    } catch (GeneralSecurityException | IOException error) {
      throw new OperationException("key inspection", error);
    }
  }

  /**
   * Encrypts with a caller-selected application-owned alias.
   */
  static byte[] encryptForAlias(String keyAlias, byte[] plaintext, byte[] aad)
      throws OperationException {
    // All three checks run before any Keystore access, so bad input throws
    // IllegalArgumentException, not OperationException.
    validateAlias(keyAlias);
    validatePlaintext(plaintext);
    validateAad(aad);
    try {
      SecretKey key = getOrCreateKey(keyAlias);
      Cipher cipher = Cipher.getInstance(TRANSFORMATION);
      // No nonce is passed in. The key requires randomized encryption, so the provider picks the
      // nonce and it is read back below.
      cipher.init(Cipher.ENCRYPT_MODE, key, RANDOM);
      byte[] nonce = cipher.getIV();
      // Decrypt slices exactly the first 12 bytes as the nonce, so any other length would produce
      // envelopes that cannot be read.
      if (nonce == null || nonce.length != NONCE_BYTES) {
        throw new GeneralSecurityException("Android Keystore returned an invalid GCM nonce");
      }
      // Empty AAD is skipped here and in decrypt, so both sides handle it the same way.
      if (aad.length > 0) {
        cipher.updateAAD(aad);
      }
      byte[] ciphertextAndTag = cipher.doFinal(plaintext);
      // Layout is nonce || ciphertext || tag. For example, 100 plaintext bytes give 12 + 100 + 16
      // = 128 bytes.
      return ByteBuffer.allocate(nonce.length + ciphertextAndTag.length)
          .put(nonce)
          .put(ciphertextAndTag)
          .array();
    } catch (GeneralSecurityException | IOException error) {
      throw new OperationException("encryption", error);
    }
  }

  /**
   * Decrypts an {@code nonce || ciphertext || tag} envelope.
   *
   * <p>Absence of the persistent key is reported as authentication failure.</p>
   */
  static byte[] decryptForAlias(String keyAlias, byte[] envelope, byte[] aad)
      throws AuthenticationException, OperationException {
    validateAlias(keyAlias);
    validateEnvelope(envelope);
    validateAad(aad);
    try {
      // Decrypt never creates a key. A missing key means the envelope cannot be opened, so it is
      // reported as an authentication failure.
      SecretKey key = loadExistingKey(keyAlias);
      if (key == null) {
        throw new AuthenticationException("key is unavailable");
      }
      byte[] nonce = Arrays.copyOfRange(envelope, 0, NONCE_BYTES);
      byte[] ciphertextAndTag = Arrays.copyOfRange(envelope, NONCE_BYTES, envelope.length);
      Cipher cipher = Cipher.getInstance(TRANSFORMATION);
      cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, nonce));
      if (aad.length > 0) {
        cipher.updateAAD(aad);
      }
      return cipher.doFinal(ciphertextAndTag);
    } catch (AuthenticationException error) {
      throw error;
    } catch (AEADBadTagException | KeyPermanentlyInvalidatedException error) {
      throw new AuthenticationException("ciphertext, AAD, or key mismatch", error);
    } catch (BadPaddingException error) {
      throw new AuthenticationException("ciphertext authentication failed", error);
    } catch (GeneralSecurityException | IOException error) {
      throw new OperationException("decryption", error);
    }
  }

  /** Removes the probe alias. The real app key is never deleted here. */
  static synchronized void deleteProbeKey() throws OperationException {
    try {
      KeyStore keyStore = loadKeyStore();
      if (keyStore.containsAlias(PROBE_ALIAS)) {
        keyStore.deleteEntry(PROBE_ALIAS);
      }
    } catch (GeneralSecurityException | IOException error) {
      throw new OperationException("probe key deletion", error);
    }
  }

  /**
   * Synchronized so two threads that both find no key cannot each generate one, with the second
   * overwriting the first.
   */
  private static synchronized SecretKey getOrCreateKey(String keyAlias)
      throws GeneralSecurityException, IOException {
    SecretKey existing = loadExistingKey(keyAlias);
    if (existing != null) {
      return existing;
    }
    // StrongBox is best-effort. Fall back to a regular Keystore key when
    // StrongBox generation fails or the API level lacks the flag.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      try {
        return generateKey(keyAlias, true);
      } catch (ProviderException ignored) {
        return generateKey(keyAlias, false);
      }
    }
    return generateKey(keyAlias, false);
  }

  private static SecretKey generateKey(String keyAlias, boolean requestStrongBox)
      throws GeneralSecurityException {
    KeyGenerator generator = KeyGenerator.getInstance(
        KeyProperties.KEY_ALGORITHM_AES, PROVIDER);
    KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(
        keyAlias,
        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
        .setKeySize(KEY_BITS)
        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
        .setRandomizedEncryptionRequired(true);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && requestStrongBox) {
      builder.setIsStrongBoxBacked(true);
    }
    generator.init(builder.build());
    return generator.generateKey();
  }

  private static SecretKey loadExistingKey(String keyAlias)
      throws GeneralSecurityException, IOException {
    KeyStore keyStore = loadKeyStore();
    if (!keyStore.containsAlias(keyAlias)) {
      return null;
    }
    // Keystore entries take no password, hence null.
    return (SecretKey) keyStore.getKey(keyAlias, null);
  }

  private static KeyStore loadKeyStore() throws GeneralSecurityException, IOException {
    KeyStore keyStore = KeyStore.getInstance(PROVIDER);
    // An AndroidKeyStore instance must be loaded before use. It takes no stream.
    keyStore.load(null);
    return keyStore;
  }

  private static void validateAlias(String keyAlias) {
    // Aliases must carry the app prefix and be at most 128 characters. This applies to both
    // encrypt and decrypt.
    if (keyAlias == null
        || !keyAlias.startsWith("org.peldalin.player.")
        || keyAlias.length() > 128) {
      throw new IllegalArgumentException("invalid application key alias");
    }
  }

  private static void validatePlaintext(byte[] plaintext) {
    // Empty plaintext is rejected; MIN_ENVELOPE_BYTES depends on this.
    if (plaintext == null || plaintext.length == 0 || plaintext.length > MAX_PLAINTEXT_BYTES) {
      throw new IllegalArgumentException("invalid plaintext size");
    }
  }

  private static void validateEnvelope(byte[] envelope) {
    if (envelope == null
        || envelope.length < MIN_ENVELOPE_BYTES
        || envelope.length > MAX_ENVELOPE_BYTES) {
      throw new IllegalArgumentException("invalid envelope size");
    }
  }

  private static void validateAad(byte[] aad) {
    // Null AAD is rejected. Callers pass an empty array when there is no AAD.
    if (aad == null || aad.length > MAX_AAD_BYTES) {
      throw new IllegalArgumentException("invalid AAD size");
    }
  }

  /** Operational failure that does not assert tampering or key loss. */
  public static final class OperationException extends GeneralSecurityException {
    OperationException(String operation, Throwable cause) {
      super("E2K_KEYSTORE_OPERATION_FAILED: " + operation, cause);
    }
  }

  /** Authentication failure for the envelope being processed. */
  public static final class AuthenticationException extends GeneralSecurityException {
    AuthenticationException(String reason, Throwable cause) {
      super("E2K_AUTHENTICATION_FAILED: " + reason, cause);
    }

    AuthenticationException(String reason) {
      super("E2K_AUTHENTICATION_FAILED: " + reason);
    }
  }
}
