package org.peldalin.player;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

/**
 * Pure decisions for PlayReady licence requests sent as the CDM made them (debuggable builds):
 * where the challenge goes and whether the configured licence headers go with it. URLs are only
 * described by category, never logged.
 */
final class NativePlayReadyPolicy {
    /** Where the chosen licence URL came from. */
    enum Source { DEFAULT_URL, INIT_DATA_LA_URL, MANIFEST_LA_URL, CONFIGURED_URL }

    /** NATIVE posts the raw challenge; CONFIGURED is the normal templated request. */
    enum Mode { CONFIGURED, NATIVE, MISSING }

    private NativePlayReadyPolicy() {
    }

    /** Never throws: null, "" and unparseable text give present or parseSuccess false. */
    static UrlCategory categorize(String url) {
        return new UrlCategory(url);
    }

    /**
     * Outside native PlayReady the configured URL is used as it is. In native mode the request's
     * own LA_URL wins when it is a usable absolute URL; a relative one is resolved against the
     * final manifest URL; otherwise the configured URL; otherwise MISSING. Configured headers go
     * only to the configured URL's origin.
     */
    static Decision decide(boolean nativePlayReady, boolean playReady, String configuredUrl,
            String requestUrl, Source source, String manifestUrl) {
        UrlCategory candidate = categorize(requestUrl);
        if (!nativePlayReady || !playReady) {
            return new Decision(candidate, Mode.CONFIGURED, source, configuredUrl, false,
                    manifestUrl, configuredUrl);
        }
        if (candidate.usable()) {
            return new Decision(candidate, Mode.NATIVE, source, requestUrl.trim(), false,
                    manifestUrl, configuredUrl);
        }
        if (candidate.parseSuccess && !candidate.absolute && categorize(manifestUrl).usable()) {
            String resolved = URI.create(manifestUrl.trim()).resolve(requestUrl.trim()).toString();
            if (categorize(resolved).usable()) {
                return new Decision(candidate, Mode.NATIVE, source, resolved, true,
                        manifestUrl, configuredUrl);
            }
        }
        if (categorize(configuredUrl).usable()) {
            return new Decision(candidate, Mode.NATIVE, Source.CONFIGURED_URL, configuredUrl,
                    false, manifestUrl, configuredUrl);
        }
        return new Decision(candidate, Mode.MISSING, source, "", false, manifestUrl,
                configuredUrl);
    }

    static final class UrlCategory {
        final boolean present;
        final boolean parseSuccess;
        final boolean absolute;
        /** none, http, https or other. */
        final String schemeCategory;
        final boolean hostPresent;
        final boolean userInfoPresent;
        /** False for a port outside 1..65535; an absent port is valid. */
        final boolean portValid;
        /**
         * For a relative reference: network_path, absolute_path, relative_path, query or
         * fragment; otherwise none.
         */
        final String relativeKind;
        /** An unfilled template ("{...}") or the player library's stand-in LA_URL https://x. */
        final boolean placeholder;

        private UrlCategory(String url) {
            String value = url == null ? "" : url.trim();
            URI uri = null;
            try {
                if (!value.isEmpty()) uri = new URI(value);
            } catch (URISyntaxException ignored) {
            }
            present = !value.isEmpty();
            parseSuccess = uri != null;
            absolute = uri != null && uri.isAbsolute();
            String scheme = absolute ? uri.getScheme().toLowerCase(Locale.ROOT) : "none";
            schemeCategory = "http".equals(scheme) || "https".equals(scheme)
                    || "none".equals(scheme) ? scheme : "other";
            hostPresent = uri != null && uri.getHost() != null && !uri.getHost().isEmpty();
            userInfoPresent = uri != null && uri.getRawUserInfo() != null;
            portValid = uri == null || uri.getPort() == -1
                    || (uri.getPort() >= 1 && uri.getPort() <= 65535);
            relativeKind = uri == null || absolute ? "none"
                    : value.startsWith("//") ? "network_path"
                    : value.startsWith("/") ? "absolute_path"
                    : value.startsWith("?") ? "query"
                    : value.startsWith("#") ? "fragment" : "relative_path";
            placeholder = value.indexOf('{') >= 0 || "https://x".equalsIgnoreCase(value);
        }

        /** An absolute http(s) URL with a host, a valid port, no user info and no placeholder. */
        private boolean usable() {
            return parseSuccess && absolute && !"other".equals(schemeCategory) && hostPresent
                    && !userInfoPresent && portValid && !placeholder;
        }
    }

    static final class Decision {
        /** The request's own licence URL, described. */
        final UrlCategory candidate;
        final Mode mode;
        final Source source;
        /** Where the request goes; "" for MISSING. */
        final String licenseUrl;
        final boolean resolvedRelative;
        final boolean sameOriginMpd;
        final boolean sameOriginProvider;
        final boolean forwardConfiguredHeaders;

        private Decision(UrlCategory candidate, Mode mode, Source source, String licenseUrl,
                boolean resolvedRelative, String manifestUrl, String configuredUrl) {
            this.candidate = candidate;
            this.mode = mode;
            this.source = source;
            this.licenseUrl = licenseUrl;
            this.resolvedRelative = resolvedRelative;
            sameOriginMpd = ManifestRequestPolicy.isSameOrigin(manifestUrl, licenseUrl);
            sameOriginProvider = ManifestRequestPolicy.isSameOrigin(configuredUrl, licenseUrl);
            // The normal request always carries them; a native one only to the provider's origin.
            forwardConfiguredHeaders = mode == Mode.CONFIGURED || sameOriginProvider;
        }
    }
}
