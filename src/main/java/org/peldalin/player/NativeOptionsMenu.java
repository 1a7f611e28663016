/*
 * Builds the TV options menu. It has a QuadPiP launch action and value items for the infobar and
 * channel-list hide times, preview mode, inactivity minutes and the inactivity action, each
 * opening a screen of choices. Each entry's current value and sub-screen are supplied as lambdas,
 * so the settings are read only when those lambdas run, not when the menu is built. Choosing an
 * entry writes through NativeUiSettings. Inactivity changes also call
 * UiInactivityCoordinator.settingsChanged after the write.
 */
package org.peldalin.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/** Contextual player settings menu. */
final class NativeOptionsMenu {
    static final String ROOT_TITLE = "Opcje";

    private NativeOptionsMenu() {
    }

    /**
     * Opens the menu with a null resume state.
     */
    static TvContextMenu show(Activity activity, ChannelMenuConfig config, int currentIndex) {
        return show(activity, config, currentIndex, null);
    }

    /**
     * resumeState is passed unchanged to TvContextMenu.show, together with the root screen built
     * here.
     */
    static TvContextMenu show(Activity activity, ChannelMenuConfig config, int currentIndex,
            TvContextMenu.State resumeState) {
        // The root screen opens focused on index 0, the QuadPiP action.
        TvContextMenu.Screen root = new TvContextMenu.Screen(ROOT_TITLE, 0,
                TvContextMenu.Item.action("Uruchom QuadPiP",
                        () -> QuadPipActivity.launch(activity, config, currentIndex)),
                TvContextMenu.Item.value("Czas ukrycia Infobara",
                        () -> NativeUiSettings.infobarSeconds(activity) + " s",
                        () -> integerScreen("Czas ukrycia Infobara", 5, 15,
                                NativeUiSettings.infobarSeconds(activity), " s",
                                value -> NativeUiSettings.setInfobarSeconds(activity, value))),
                TvContextMenu.Item.value("Czas ukrycia listy kanałów",
                        () -> NativeUiSettings.channelListSeconds(activity) + " s",
                        () -> integerScreen("Czas ukrycia listy kanałów", 15, 180,
                                NativeUiSettings.channelListSeconds(activity), " s",
                                value -> NativeUiSettings.setChannelListSeconds(activity, value))),
                TvContextMenu.Item.value("Tryb podglądu",
                        () -> NativeUiSettings.previewMode(activity) ? "Włączony" : "Wyłączony",
                        () -> new TvContextMenu.Screen("Tryb podglądu",
                                NativeUiSettings.previewMode(activity) ? 1 : 0,
                                TvContextMenu.Item.selection("Wyłączony",
                                        () -> NativeUiSettings.setPreviewMode(activity, false)),
                                TvContextMenu.Item.selection("Włączony",
                                        () -> NativeUiSettings.setPreviewMode(activity, true)))),
                TvContextMenu.Item.value("Minuty bezczynności",
                        () -> NativeUiSettings.inactivityMinutes(activity) + " min",
                        () -> integerScreen("Minuty bezczynności", 30, 240,
                                NativeUiSettings.inactivityMinutes(activity), " min", value -> {
                                    // The new minutes value is stored before settingsChanged is
                                    // called, so the notification follows the write.
                                    NativeUiSettings.setInactivityMinutes(activity, value);
                                    UiInactivityCoordinator.settingsChanged(activity);
                                })),
                TvContextMenu.Item.value("Akcja bezczynności",
                        () -> NativeUiSettings.inactivityAction(activity).displayValue,
                        () -> new TvContextMenu.Screen("Akcja bezczynności",
                                NativeUiSettings.inactivityAction(activity)
                                        == NativeUiSettingsPolicy.InactivityAction.STOP_PLAYBACK ? 0 : 1,
                                TvContextMenu.Item.selection("zatrzymaj odtwarzanie", () -> {
                                    NativeUiSettings.setInactivityAction(activity,
                                            NativeUiSettingsPolicy.InactivityAction.STOP_PLAYBACK);
                                    UiInactivityCoordinator.settingsChanged(activity);
                                }),
                                TvContextMenu.Item.selection("zamknij aplikację", () -> {
                                    NativeUiSettings.setInactivityAction(activity,
                                            NativeUiSettingsPolicy.InactivityAction.CLOSE_APP);
                                    UiInactivityCoordinator.settingsChanged(activity);
                                }))));
        return TvContextMenu.show(activity, root, resumeState);
    }

    /**
     * Lists every integer from minimum to maximum inclusive, with the suffix added, and focuses
     * the entry for current. For example, the infobar range 5 to 15 gives 11 entries, and a
     * current value of 8 focuses index 3.
     */
    private static TvContextMenu.Screen integerScreen(String title, int minimum, int maximum,
            int current, String suffix, IntWriter writer) {
        List<TvContextMenu.Item> items = new ArrayList<>();
        for (int value = minimum; value <= maximum; value++) {
            // The lambda needs an effectively final copy, since the loop variable changes on each
            // pass.
            int captured = value;
            items.add(TvContextMenu.Item.selection(value + suffix,
                    () -> writer.write(captured)));
        }
        return new TvContextMenu.Screen(title, current - minimum,
                items.toArray(new TvContextMenu.Item[0]));
    }

    /**
     * Receives the chosen integer, which lets integerScreen serve every numeric setting, each with
     * its own setter.
     */
    private interface IntWriter {
        void write(int value);
    }
}
