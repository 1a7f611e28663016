/*
 * Turns a Media3 error code and the exception's cause chain into the E_ codes that
 * PlaybackDiagnosticFormatter maps to stages and phases. Causes are matched by simple class name
 * only, walking at most 16 links, so the exception types need not be imported here.
 */
package org.peldalin.player;

import androidx.media3.common.PlaybackException;

/** Maps Media3 error codes and exception causes to playback error codes. */
final class PlaybackErrorClassifier {

    private PlaybackErrorClassifier() {}

    static boolean isDecoderCapabilityFailure(int errorCode, Throwable throwable) {
        // The code range is inclusive at both ends. A null throwable leaves only the range check.
        return (errorCode >= PlaybackException.ERROR_CODE_DECODER_INIT_FAILED
                && errorCode <= PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED)
                || hasCause(throwable, "DecoderInitializationException")
                || hasCause(throwable, "DecoderQueryException")
                || hasCause(throwable, "MediaCodecDecoderException")
                || hasCause(throwable, "CodecException");
    }

    static String classify(int errorCode, Throwable throwable) {
        // A tuner cause wins over any code, so 2001 with a TunerResponseException in the chain
        // still gives E_TUNER. The ranges below are half-open, for example 3000 to 3999 for
        // E_FORMAT, and anything outside them is E_CONTENT.
        if (hasCause(throwable, "TunerResponseException")) {
            return "E_TUNER";
        }
        if (hasCause(throwable, "UnrecognizedInputFormatException")
                || (errorCode >= 3000 && errorCode < 4000)) {
            return "E_FORMAT";
        }
        if (errorCode >= 6000 && errorCode < 7000) {
            return "E_LICENSE";
        }
        if (errorCode >= 2000 && errorCode < 3000) {
            return "E_NETWORK";
        }
        return "E_CONTENT";
    }

    private static boolean hasCause(Throwable throwable, String simpleName) {
        int depth = 0;
        Throwable current = throwable;
        while (current != null && depth < 16) {
            if (simpleName.equals(current.getClass().getSimpleName())) {
                return true;
            }
            Throwable cause = current.getCause();
            if (cause == current) {
                return false;
            }
            current = cause;
            depth++;
        }
        return false;
    }
}
