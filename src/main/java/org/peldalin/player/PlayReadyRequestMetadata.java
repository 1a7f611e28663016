package org.peldalin.player;

/**
 * What the DRM wrapper saw of the last PlayReady key request, shared with the licence callback.
 * Written on the playback thread and read on the DRM thread, hence volatile.
 */
final class PlayReadyRequestMetadata {
    private volatile NativePlayReadyPolicy.Source source = NativePlayReadyPolicy.Source.DEFAULT_URL;

    /**
     * With an LA_URL in the PlayReady header the CDM puts it in the request; without one the
     * request URL can only come from the manifest's scheme data.
     */
    void record(boolean initDataLaUrlPresent) {
        source = initDataLaUrlPresent ? NativePlayReadyPolicy.Source.INIT_DATA_LA_URL
                : NativePlayReadyPolicy.Source.MANIFEST_LA_URL;
    }

    /** DEFAULT_URL until the first record. */
    NativePlayReadyPolicy.Source source() {
        return source;
    }
}
