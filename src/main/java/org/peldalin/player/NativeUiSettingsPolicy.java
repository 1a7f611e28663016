package org.peldalin.player;

/**
 * Ranges and defaults of the native UI settings that NativeOptionsMenu offers. Pure rules, no
 * storage.
 */
final class NativeUiSettingsPolicy {
    static final int INFOBAR_MIN_SECONDS = 5;
    static final int INFOBAR_MAX_SECONDS = 15;
    static final int INFOBAR_DEFAULT_SECONDS = 5;
    static final int CHANNEL_LIST_MIN_SECONDS = 15;
    static final int CHANNEL_LIST_MAX_SECONDS = 180;
    static final int CHANNEL_LIST_DEFAULT_SECONDS = 30;
    static final int INACTIVITY_MIN_MINUTES = 30;
    static final int INACTIVITY_MAX_MINUTES = 240;
    static final int INACTIVITY_DEFAULT_MINUTES = 240;

    /** The menu lists the actions in this order; displayValue is what it shows. */
    enum InactivityAction {
        STOP_PLAYBACK("zatrzymaj odtwarzanie"),
        CLOSE_APP("zamknij aplikację");

        final String displayValue;

        InactivityAction(String displayValue) {
            this.displayValue = displayValue;
        }

        /** A missing or unknown stored name reads as STOP_PLAYBACK. */
        static InactivityAction fromName(String name) {
            for (InactivityAction action : values()) {
                if (action.name().equals(name)) return action;
            }
            return STOP_PLAYBACK;
        }
    }

    private NativeUiSettingsPolicy() {
    }

    /** A stored value outside its range, e.g. from an older build, reads as the default. */
    static int bounded(int value, int minimum, int maximum, int fallback) {
        return value < minimum || value > maximum ? fallback : value;
    }
}
