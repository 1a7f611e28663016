/*
 * Runs a tuner request through callbacks that the caller supplies for executing, checking size,
 * closing and reporting, so the retry rule stays separate from the stream code. fullHex turns
 * bytes into lowercase hex text.
 */
package org.peldalin.player;

import java.io.IOException;

/**
 * Rejects tuner responses shorter than {@code MIN_RESPONSE_BYTES}. A short
 * response is closed and the request is retried once after 300 ms; a second
 * short response is reported and thrown as a {@link TunerResponseException}.
 */
final class TunerResponseRetryPolicy {
    static final long SWITCH_CLOSE_DELAY_MS = 10L;
    static final long SHORT_RESPONSE_RETRY_DELAY_MS = 300L;
    static final int MIN_RESPONSE_BYTES = 1024;

    interface Sleeper { void sleep(long milliseconds) throws IOException; }

    interface Request<T> { T execute() throws IOException; }

    interface Probe<T> {
        byte[] readIfShort(T response, int minimumBytes) throws IOException;
    }

    interface Closer<T> { void close(T response); }

    interface Reporter { void report(byte[] shortResponseBytes); }

    private TunerResponseRetryPolicy() {}

    /**
     * The probe returns null when the response is long enough, and otherwise the bytes it read.
     * Example: two replies of 200 bytes each lead to close, a 300 ms sleep, a retry, close again,
     * a report of the 200 bytes, and a throw with responseLength 200. If the probe throws, the
     * response is closed before the error is rethrown. With closeExistingStream, a 10 ms pause
     * comes before the first request.
     */
    static <T> T execute(boolean closeExistingStream, Sleeper sleeper,
            Request<T> request, Probe<T> probe, Closer<T> closer,
            Reporter malformedReporter) throws IOException {
        if (closeExistingStream) sleeper.sleep(SWITCH_CLOSE_DELAY_MS);
        for (int attempt = 0; attempt < 2; ++attempt) {
            T response = request.execute();
            byte[] shortResponseBytes;
            try { shortResponseBytes = probe.readIfShort(response, MIN_RESPONSE_BYTES); }
            catch (IOException error) { closer.close(response); throw error; }
            if (shortResponseBytes == null) return response;
            closer.close(response);
            if (attempt == 0) {
                sleeper.sleep(SHORT_RESPONSE_RETRY_DELAY_MS);
                continue;
            }
            malformedReporter.report(shortResponseBytes);
            throw new TunerResponseException(shortResponseBytes.length);
        }
        // The loop always returns or throws by its second pass; this line only satisfies the
        // compiler.
        throw new AssertionError("unreachable");
    }

    static String fullHex(byte[] bytes) {
        char[] digits = new char[bytes.length * 2];
        final char[] alphabet = "0123456789abcdef".toCharArray();
        for (int index = 0; index < bytes.length; ++index) {
            // Masking turns a negative byte into the range 0 to 255, so -1 becomes 255 and prints
            // as "ff". Without it, value >>> 4 would index far past the alphabet.
            int value = bytes[index] & 0xff;
            digits[index * 2] = alphabet[value >>> 4];
            digits[index * 2 + 1] = alphabet[value & 0x0f];
        }
        return new String(digits);
    }
}
