/*
 * Runs one Android Keystore diagnostic selected by a mode string and returns a one-line status.
 * "self-test" checks, in a single run, that encryption gives a new ciphertext each call, that the
 * round trip works, and that tampering, a wrong AAD or another key are rejected. "prepare" writes
 * an encrypted envelope to keystore-probe.bin and syncs it to disk. A later "verify" reads that
 * file and decrypts it, which shows the key outlived the earlier run. "info" returns the key
 * description, and failures surface as exceptions for the caller to format.
 */
package org.peldalin.player;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

/** Diagnostic-only Android Keystore persistence probe. */
public final class KeystoreProbe {
    private static final byte[] PLAINTEXT =
            "PeldaLin Android Keystore persistence probe".getBytes(StandardCharsets.UTF_8);
    private static final byte[] AAD =
            "org.peldalin.player:keystore-probe".getBytes(StandardCharsets.UTF_8);
    private static final int MAX_ENVELOPE_BYTES = 33_554_460;

    private KeystoreProbe() {
    }

    /**
     * A null or unrecognised mode falls through every equals check and ends in
     * IllegalArgumentException; self-test needs no file, so it is dispatched before the probe path
     * is built.
     */
    static String run(String mode, File filesDirectory) throws Exception {
        if ("self-test".equals(mode)) {
            return selfTest();
        }
        File probeFile = new File(filesDirectory, "keystore-probe.bin");
        if ("prepare".equals(mode)) {
            return prepare(probeFile);
        }
        if ("verify".equals(mode)) {
            return verify(probeFile);
        }
        if ("info".equals(mode)) {
            return AndroidKeystoreCrypto.keyInfo();
        }
        throw new IllegalArgumentException("unsupported probe mode");
    }

    private static String selfTest() throws Exception {
        byte[] envelope = AndroidKeystoreCrypto.encrypt(PLAINTEXT, AAD);
        byte[] second = AndroidKeystoreCrypto.encrypt(PLAINTEXT, AAD);
        // Both calls encrypt the same plaintext with the same AAD, so equal outputs mean nothing
        // random went into the envelope.
        require(!Arrays.equals(envelope, second), "nonce reuse detected");
        require(Arrays.equals(AndroidKeystoreCrypto.decrypt(envelope, AAD), PLAINTEXT),
                "round-trip mismatch");

        byte[] tampered = envelope.clone();
        // Flipping the lowest bit of the final byte changes the data while keeping its length, so
        // decrypt must fail on authentication rather than on size.
        tampered[tampered.length - 1] ^= 0x01;
        expectAuthenticationFailure(tampered, AAD);
        expectAuthenticationFailure(envelope,
                "different-aad".getBytes(StandardCharsets.UTF_8));
        try {
            // The envelope is made under the separate probe alias but decrypted through the
            // default path, so success would mean the two keys are not independent; the finally
            // block deletes the probe key even when this check throws.
            byte[] independent = AndroidKeystoreCrypto.encryptForAlias(
                    AndroidKeystoreCrypto.PROBE_ALIAS, PLAINTEXT, AAD);
            expectAuthenticationFailure(independent, AAD);
        } finally {
            AndroidKeystoreCrypto.deleteProbeKey();
        }
        return "selfTest=ok distinctCiphertexts=true tamperRejected=true "
                + "aadMismatchRejected=true alternateKeyRejected=true";
    }

    /**
     * Passes only on AuthenticationException. A successful decrypt ends in IllegalStateException,
     * and any other exception type propagates to the caller.
     */
    private static void expectAuthenticationFailure(byte[] envelope, byte[] aad)
            throws Exception {
        try {
            AndroidKeystoreCrypto.decrypt(envelope, aad);
        } catch (AndroidKeystoreCrypto.AuthenticationException ignored) {
            return;
        }
        throw new IllegalStateException("authentication failure was not raised");
    }

    private static String prepare(File probeFile) throws Exception {
        byte[] envelope = AndroidKeystoreCrypto.encrypt(PLAINTEXT, AAD);
        File parent = probeFile.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("unable to create probe directory");
        }
        try (FileOutputStream output = new FileOutputStream(probeFile)) {
            output.write(envelope);
            // The sync forces the bytes to storage before "ok" is reported, so a verify after a
            // restart reads what was written.
            output.getFD().sync();
        }
        return "prepare=ok envelopeBytes=" + envelope.length;
    }

    private static String verify(File probeFile) throws Exception {
        byte[] envelope = readEnvelope(probeFile);
        byte[] recovered = AndroidKeystoreCrypto.decrypt(envelope, AAD);
        // MessageDigest.isEqual compares the arrays without returning early on the first differing
        // byte.
        require(MessageDigest.isEqual(recovered, PLAINTEXT),
                "persisted plaintext mismatch");
        return "verify=ok persistence=true";
    }

    private static byte[] readEnvelope(File probeFile) throws IOException {
        long length = probeFile.length();
        // Files under 29 bytes or over MAX_ENVELOPE_BYTES are rejected before any allocation, and
        // the upper bound also keeps the int cast below lossless.
        if (length < 29L || length > MAX_ENVELOPE_BYTES) {
            throw new IOException("invalid persisted envelope size");
        }
        int size = (int) length;
        byte[] buffer = new byte[size];
        try (FileInputStream input = new FileInputStream(probeFile)) {
            int offset = 0;
            // read may return fewer bytes than asked, so the loop keeps going until the whole
            // declared length is filled; -1 before that means the file shrank.
            while (offset < size) {
                int read = input.read(buffer, offset, size - offset);
                if (read < 0) {
                    throw new IOException("truncated persisted envelope");
                }
                offset += read;
            }
            // One more byte after the declared length means the file grew after its length was
            // taken.
            if (input.read() != -1) {
                throw new IOException("persisted envelope grew while reading");
            }
        }
        return buffer;
    }

    /**
     * Walks at most six levels of the cause chain and joins them as "Type: message <- CauseType:
     * message". CR and LF are turned into spaces so the text stays on one line, and a null error
     * gives "no details".
     */
    static String safeMessage(Throwable error) {
        StringBuilder builder = new StringBuilder();
        Throwable current = error;
        for (int depth = 0; current != null && depth < 6; depth++) {
            if (builder.length() > 0) {
                builder.append(" <- ");
            }
            builder.append(current.getClass().getSimpleName());
            String message = current.getMessage();
            if (message != null && !message.isEmpty()) {
                builder.append(": ").append(message.replace('\r', ' ').replace('\n', ' '));
            }
            current = current.getCause();
        }
        return builder.length() == 0 ? "no details" : builder.toString();
    }

    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new IllegalStateException(message);
        }
    }
}
