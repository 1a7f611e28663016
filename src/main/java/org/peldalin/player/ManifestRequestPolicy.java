/*
 * Decides whether two URL strings share an origin: both must parse, use http or https, and match
 * on scheme, lowercased host and effective port.
 */
package org.peldalin.player;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

/** Pure same-origin predicate. */
final class ManifestRequestPolicy {
    private ManifestRequestPolicy() {
    }

    /** Compares parsed scheme, host, and effective port without logging or retaining URLs. */
    static boolean isSameOrigin(String firstUrl, String secondUrl) {
        // A null argument makes the URI constructor throw NullPointerException, and malformed text
        // throws URISyntaxException; both give false.
        try {
            URI first = new URI(firstUrl);
            URI second = new URI(secondUrl);
            String firstScheme = normalizedScheme(first);
            String secondScheme = normalizedScheme(second);
            String firstHost = normalizedHost(first);
            String secondHost = normalizedHost(second);
            // A URL without a host, such as a relative path, has a null host and is never
            // same-origin, even with itself.
            if (firstScheme == null || !firstScheme.equals(secondScheme)
                    || firstHost == null || !firstHost.equals(secondHost)) {
                return false;
            }
            return effectivePort(first, firstScheme) == effectivePort(second, secondScheme);
        } catch (NullPointerException | URISyntaxException ignored) {
            return false;
        }
    }

    private static String normalizedScheme(URI uri) {
        String scheme = uri.getScheme();
        if (scheme == null) {
            return null;
        }
        scheme = scheme.toLowerCase(Locale.ROOT);
        return "http".equals(scheme) || "https".equals(scheme) ? scheme : null;
    }

    private static String normalizedHost(URI uri) {
        String host = uri.getHost();
        return host == null ? null : host.toLowerCase(Locale.ROOT);
    }

    private static int effectivePort(URI uri, String scheme) {
        int port = uri.getPort();
        if (port >= 0) {
            return port;
        }
        if ("http".equals(scheme)) {
            return 80;
        }
        if ("https".equals(scheme)) {
            return 443;
        }
        return -1;
    }
}
