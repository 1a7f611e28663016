/*
 * Builds single-line "drm_output event=..." diagnostic strings for DRM window output, DRM
 * properties, session events, manager errors, key status, video format and crypto exceptions. Each
 * public formatter passes its inputs through a private sanitizer that maps malformed or unexpected
 * values to fixed tokens such as "unknown" or "other", clamps negative sizes to 0 and caps free
 * text. As a result every line keeps a fixed key=value layout. The class holds no state and cannot
 * be instantiated.
 */
package org.peldalin.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** Safe, bounded diagnostics for Android Widevine output and decoder behavior. */
final class DrmOutputDiagnostics {
    private DrmOutputDiagnostics() {}

    /**
     * Negative display sizes clamp to 0 and a NaN or negative refresh rate becomes "unknown", so
     * display_width=-1 is logged as display_width=0.
     */
    static String formatOutput(boolean secure, String surfaceClassCategory, boolean surfaceSecure,
                               int displayWidth, int displayHeight, float displayRefreshRate) {
        return "drm_output event=configured window_secure=" + secure +
            " surface=" + safeClassCategory(surfaceClassCategory) + " surface_secure=" + surfaceSecure +
            " display_width=" + Math.max(0, displayWidth) +
            " display_height=" + Math.max(0, displayHeight) +
            " display_refresh=" + safeRate(displayRefreshRate);
    }

    static String formatProperties(String securityLevel, String hdcp, String maxHdcp) {
        return "drm_output event=properties security_level=" + safeSecurityLevel(securityLevel) +
            " hdcp_level=" + safeHdcpLevel(hdcp) +
            " max_hdcp_level=" + safeHdcpLevel(maxHdcp);
    }

    static String formatSession(String event, int cryptoState) {
        String line = "drm_output event=" + safeEvent(event);
        // A negative cryptoState omits the state field: ("opened", 2) gives "drm_output
        // event=opened state=2", while ("opened", -1) gives "drm_output event=opened".
        return cryptoState >= 0 ? line + " state=" + cryptoState : line;
    }

    static String formatManagerError(String exceptionClassName) {
        return "drm_output event=manager_error exception=" +
            safeClassName(exceptionClassName);
    }

    /**
     * Null lists and null entries are dropped and the rest is sorted ascending, so [3, null, 1]
     * gives "count=2 status_codes=1,3" and an empty list gives "count=0 status_codes=" with
     * nothing after the equals sign.
     */
    static String formatKeyStatus(List<Integer> statusCodes, boolean hasNewUsableKey) {
        List<Integer> sorted = new ArrayList<>();
        if (statusCodes != null) {
            for (Integer code : statusCodes) {
                if (code != null) {
                    sorted.add(code);
                }
            }
        }
        Collections.sort(sorted);
        StringBuilder codes = new StringBuilder();
        for (int i = 0; i < sorted.size(); i++) {
            if (i > 0) {
                codes.append(',');
            }
            codes.append(sorted.get(i));
        }
        return "drm_output event=key_status count=" + sorted.size() +
            " status_codes=" + codes + " new_usable_key=" + hasNewUsableKey;
    }

    static String formatVideoFormat(int width, int height, float frameRate) {
        return "drm_output event=video_format width=" + Math.max(0, width) +
            " height=" + Math.max(0, height) +
            " fps=" + safeRate(frameRate);
    }

    /**
     * These four integers are written exactly as given, with no clamping.
     */
    static String formatCryptoException(int errorCode, int errorContext, int oemError, int vendorError) {
        return "drm_output event=crypto_exception error_code=" + errorCode +
            " error_context=" + errorContext + " oem_error=" + oemError +
            " vendor_error=" + vendorError;
    }

    private static String safeEvent(String event) {
        // Only 1 to 32 lowercase ASCII letters or underscores pass; "Opened!" or an empty string
        // becomes "unknown".
        return event != null && event.matches("[a-z_]{1,32}") ? event : "unknown";
    }

    private static String safeClassCategory(String category) {
        // Matching is exact and case-sensitive, so "surfaceview" falls through to "other".
        if ("SurfaceView".equals(category)) return "surface_view";
        if ("TextureView".equals(category)) return "texture_view";
        if ("SphericalGLSurfaceView".equals(category)) return "spherical_gl_surface_view";
        if ("VideoDecoderGLSurfaceView".equals(category)) return "decoder_gl_surface_view";
        if ("unavailable".equals(category)) return "unavailable";
        return "other";
    }

    private static String safeSecurityLevel(String value) {
        if (value == null) return "unknown";
        // The value is trimmed and upper-cased, checked, then lower-cased again, so " l2 " becomes
        // "l2".
        String normalized = value.trim().toUpperCase(Locale.ROOT);
        return "L1".equals(normalized) || "L2".equals(normalized) || "L3".equals(normalized)
            ? normalized.toLowerCase(Locale.ROOT) : "unknown";
    }

    private static String safeHdcpLevel(String value) {
        if (value == null) return "unknown";
        // After lower-casing, everything except letters, digits and dots is stripped before the
        // whitelist check, so "HDCP-V2.2" becomes "hdcpv2.2" and "HDCP V1" becomes "hdcpv1".
        String normalized = value.trim().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9.]", "");
        if ("unprotected".equals(normalized) || "hdcpv1".equals(normalized)
            || "hdcpv2".equals(normalized) || "hdcpv2.1".equals(normalized)
            || "hdcpv2.2".equals(normalized) || "hdcpv2.3".equals(normalized)
            || "nodigitaloutput".equals(normalized)) {
            return normalized;
        }
        return "unknown";
    }

    private static String safeClassName(String className) {
        if (className == null) return "unknown";
        // Characters outside the Java class-name set are removed and the result is cut to 160
        // characters; a name that is empty after stripping becomes "unknown".
        String normalized = className.replaceAll("[^A-Za-z0-9_.$]", "");
        return normalized.isEmpty() ? "unknown" : normalized.substring(0, Math.min(160, normalized.length()));
    }

    private static String safeRate(float value) {
        // Locale.ROOT keeps a dot as the decimal separator, so 59.94 prints as "59.940" on every
        // device.
        return Float.isFinite(value) && value >= 0f
            ? String.format(Locale.ROOT, "%.3f", value) : "unknown";
    }
}
