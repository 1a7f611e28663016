package org.peldalin.player;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The options menu's settings, kept in the app's private preferences so that they survive a
 * restart. Getters apply NativeUiSettingsPolicy, so every value read is within its range.
 */
final class NativeUiSettings {
    private static final String PREFERENCES = "native_ui_settings";
    private static final String INFOBAR_SECONDS = "infobar_seconds";
    private static final String CHANNEL_LIST_SECONDS = "channel_list_seconds";
    private static final String PREVIEW_MODE = "preview_mode";
    private static final String INACTIVITY_MINUTES = "inactivity_minutes";
    private static final String INACTIVITY_ACTION = "inactivity_action";

    private NativeUiSettings() {
    }

    static int infobarSeconds(Context context) {
        return bounded(context, INFOBAR_SECONDS, NativeUiSettingsPolicy.INFOBAR_MIN_SECONDS,
                NativeUiSettingsPolicy.INFOBAR_MAX_SECONDS,
                NativeUiSettingsPolicy.INFOBAR_DEFAULT_SECONDS);
    }

    static void setInfobarSeconds(Context context, int seconds) {
        preferences(context).edit().putInt(INFOBAR_SECONDS, seconds).apply();
    }

    static int channelListSeconds(Context context) {
        return bounded(context, CHANNEL_LIST_SECONDS, NativeUiSettingsPolicy.CHANNEL_LIST_MIN_SECONDS,
                NativeUiSettingsPolicy.CHANNEL_LIST_MAX_SECONDS,
                NativeUiSettingsPolicy.CHANNEL_LIST_DEFAULT_SECONDS);
    }

    static void setChannelListSeconds(Context context, int seconds) {
        preferences(context).edit().putInt(CHANNEL_LIST_SECONDS, seconds).apply();
    }

    static boolean previewMode(Context context) {
        return preferences(context).getBoolean(PREVIEW_MODE, false);
    }

    static void setPreviewMode(Context context, boolean enabled) {
        preferences(context).edit().putBoolean(PREVIEW_MODE, enabled).apply();
    }

    static int inactivityMinutes(Context context) {
        return bounded(context, INACTIVITY_MINUTES, NativeUiSettingsPolicy.INACTIVITY_MIN_MINUTES,
                NativeUiSettingsPolicy.INACTIVITY_MAX_MINUTES,
                NativeUiSettingsPolicy.INACTIVITY_DEFAULT_MINUTES);
    }

    static void setInactivityMinutes(Context context, int minutes) {
        preferences(context).edit().putInt(INACTIVITY_MINUTES, minutes).apply();
    }

    static long inactivityTimeoutMs(Context context) {
        return inactivityMinutes(context) * 60_000L;
    }

    static NativeUiSettingsPolicy.InactivityAction inactivityAction(Context context) {
        return NativeUiSettingsPolicy.InactivityAction.fromName(
                preferences(context).getString(INACTIVITY_ACTION, null));
    }

    static void setInactivityAction(Context context, NativeUiSettingsPolicy.InactivityAction action) {
        preferences(context).edit().putString(INACTIVITY_ACTION, action.name()).apply();
    }

    private static int bounded(Context context, String key, int minimum, int maximum, int fallback) {
        return NativeUiSettingsPolicy.bounded(preferences(context).getInt(key, fallback),
                minimum, maximum, fallback);
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
