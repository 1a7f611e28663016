package org.peldalin.player;

import android.content.Context;

/** Player switches stored in the app's preferences; the Python settings screen writes them. */
final class PlayerSettings {
    private static final String PREFERENCES = "player_settings";
    private static final String SOFTWARE_AUDIO_DECODER = "software_audio_decoder";

    private PlayerSettings() {
    }

    /**
     * The user's "prefer the software (FFmpeg) audio decoder" switch that AudioDecoderPolicy
     * reads. Off until it is stored.
     */
    static boolean softwareAudioDecoderEnabled(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                .getBoolean(SOFTWARE_AUDIO_DECODER, false);
    }
}
