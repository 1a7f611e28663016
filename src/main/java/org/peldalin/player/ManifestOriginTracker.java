/*
 * Keeps the latest manifest URL that passes NativePlayReadyPolicy's checks; the field is volatile
 * so other threads see the newest write, and it holds "" until a URL is accepted.
 */
package org.peldalin.player;

/** Thread-safe storage for the most recently accepted absolute HTTPS manifest URL. */
final class ManifestOriginTracker {
    private volatile String finalManifestUrl = "";

    void record(String finalUrl) {
        NativePlayReadyPolicy.UrlCategory category =
                NativePlayReadyPolicy.categorize(finalUrl);
        // A rejected URL leaves the earlier accepted value in place.
        if (category.parseSuccess && category.absolute
                && "https".equals(category.schemeCategory)
                && category.hostPresent
                && !category.userInfoPresent
                && category.portValid) {
            finalManifestUrl = finalUrl;
        }
    }

    String get() {
        return finalManifestUrl;
    }
}
