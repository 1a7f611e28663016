/*
 * Decides whether a failed playback gets one more try at a lower video profile, and tracks that
 * one-time allowance per assignment. decide allows the retry only for decoder capability failures
 * that have not had a lower-profile attempt yet; the lowerMax methods give the capped size that
 * QuadPipMediaFactory applies.
 */
package org.peldalin.player;

final class QuadPipRetryPolicy {
    static final int LOWER_PROFILE_MAX_WIDTH = 960;
    static final int LOWER_PROFILE_MAX_HEIGHT = 540;

    enum Action { RETRY_LOWER_PROFILE, UNAVAILABLE }

    private QuadPipRetryPolicy() {}

    static Action decide(
            int errorCode,
            Throwable error,
            boolean lowerProfileAttempted) {
        // A second failure after the lower-profile attempt always gives UNAVAILABLE, so each
        // attempt retries at most once.
        return !lowerProfileAttempted
                && PlaybackErrorClassifier.isDecoderCapabilityFailure(errorCode, error)
                ? Action.RETRY_LOWER_PROFILE
                : Action.UNAVAILABLE;
    }

    static int lowerMaxWidth(PlaybackConfig.VideoConstraints constraints) {
        // Caps never rise above the configured size; for example a maximum width of 1280 gives
        // 960, while 640 stays 640.
        return constraints == null ? LOWER_PROFILE_MAX_WIDTH
                : Math.min(constraints.maxWidth, LOWER_PROFILE_MAX_WIDTH);
    }

    static int lowerMaxHeight(PlaybackConfig.VideoConstraints constraints) {
        return constraints == null ? LOWER_PROFILE_MAX_HEIGHT
                : Math.min(constraints.maxHeight, LOWER_PROFILE_MAX_HEIGHT);
    }

    /**
     * Owns the single full-profile-then-lower-profile allowance for one
     * Quad assignment. A new assignment clears this state, and callbacks
     * are checked against the current generation and request id.
     */
    static final class Attempt {
        private int assignmentGeneration;
        private String requestId = "";
        private boolean lowerProfileAttempted;

        void reset(int generation, String assignmentId) {
            assignmentGeneration = generation;
            // A null id is stored as an empty string, so requestId is never null.
            requestId = assignmentId == null ? "" : assignmentId;
            lowerProfileAttempted = false;
        }

        void clear() {
            assignmentGeneration = 0;
            requestId = "";
            lowerProfileAttempted = false;
        }

        boolean isCurrent(int generation, String assignmentId) {
            // A null assignment id is never current.
            return generation == assignmentGeneration
                    && assignmentId != null
                    && assignmentId.equals(requestId);
        }

        /**
         * Starts a new full-profile attempt; the assignment generation
         * and request id are kept.
         */
        void beginFullProfileAttempt() {
            lowerProfileAttempted = false;
        }

        boolean shouldRetry(int errorCode, Throwable error) {
            // The flag is set only when a retry is granted, so an error that is not a decoder
            // failure leaves the allowance unused.
            if (decide(errorCode, error, lowerProfileAttempted)
                    != Action.RETRY_LOWER_PROFILE) {
                return false;
            }
            lowerProfileAttempted = true;
            return true;
        }

        boolean lowerProfileAttempted() {
            return lowerProfileAttempted;
        }
    }
}
