/*
 * Turns playback error codes into a Polish-language stage message for the screen and a short phase
 * label, and builds a single-line diagnostic record for logs. The record combines validated
 * identifiers, redacted free text, up to 16 exception causes and the redacted stack trace. redact
 * is the shared filter: it masks credentials, flattens line breaks and caps the length.
 */
package org.peldalin.player;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.regex.Pattern;

/** Redaction and bounded diagnostic formatting for playback failures. */
final class PlaybackDiagnosticFormatter {

    /**
     * Upper bound in characters, applied to each redacted value and again to the whole detail
     * line.
     */
    private static final int MAX_TEXT = 16 * 1024;
    /**
     * Case-insensitive and unanchored, so a longer key that ends in one of these names is also
     * masked: my_token=abc becomes my_token=[REDACTED]. The value ends at &, whitespace, a comma
     * or a semicolon.
     */
    private static final Pattern SENSITIVE_PAIR = Pattern.compile(
            "(?i)(authorization|proxy-authorization|cookie|set-cookie|token|access_token|refresh_token|password|passwd|secret|api_key|apikey|signature|sig)=([^&\\s,;]+)");
    private static final Pattern BEARER = Pattern.compile(
            "(?i)\\b(Bearer|Basic)\\s+[A-Za-z0-9._~+/=-]+");
    private static final Pattern USERINFO = Pattern.compile(
            "(?i)(https?://)[^/@\\s]+@");

    private PlaybackDiagnosticFormatter() {}

    /**
     * Unknown or null codes fall to the generic stage, and the bracketed code goes through
     * safeCode, so null shows as [E_UNKNOWN]. For example, E_NETWORK gives "Etap manifest/HTTP:
     * komunikacja [E_NETWORK]".
     */
    static String uiMessage(String errorCode) {
        String stage;
        if ("E_LICENSE".equals(errorCode)
                || "E_DRM_PROVISION".equals(errorCode)) {
            stage = "Etap licencji DRM: uzyskanie licencji";
        } else if ("E_DRM_UNSUPPORTED".equals(errorCode)
                || "E_DRM_OUTPUT".equals(errorCode)) {
            stage = "Etap DRM/player: obsługa DRM";
        } else if ("E_DRM_STARTUP_TIMEOUT".equals(errorCode)) {
            stage = "Etap DRM/player: limit uruchamiania";
        } else if ("E_NETWORK".equals(errorCode)) {
            stage = "Etap manifest/HTTP: komunikacja";
        } else if ("E_TUNER".equals(errorCode)) {
            stage = "Etap tuner: niepełna odpowiedź";
        } else if ("E_FORMAT".equals(errorCode)) {
            stage = "Etap format/decoder: format strumienia";
        } else if ("E_CONFIG_STREAM_URL".equals(errorCode)
                || "E_CONFIG_PLAYBACK".equals(errorCode)
                || "E_CONFIG_CHANNEL_MENU".equals(errorCode)) {
            stage = "Etap handoff: konfiguracja";
        } else if ("E_PLAYER_SETUP".equals(errorCode)
                || "E_PLAYER_SWITCH".equals(errorCode)) {
            stage = "Etap handoff/lifecycle: player";
        } else if ("E_CONTENT".equals(errorCode)) {
            stage = "Etap player: treść";
        } else {
            stage = "Etap player: nieznany błąd";
        }
        return stage + " [" + safeCode(errorCode) + "]";
    }

    static String phase(String errorCode) {
        // The exact license codes are tested before the E_DRM_ prefix, so E_DRM_PROVISION maps to
        // drm_license while E_DRM_OUTPUT maps to drm_player. null falls through to player.
        if ("E_LICENSE".equals(errorCode)
                || "E_DRM_PROVISION".equals(errorCode)) {
            return "drm_license";
        }
        if (errorCode != null && errorCode.startsWith("E_DRM_")) {
            return "drm_player";
        }
        if ("E_NETWORK".equals(errorCode)) {
            return "manifest_http";
        }
        if ("E_TUNER".equals(errorCode)) {
            return "tuner_response";
        }
        if ("E_FORMAT".equals(errorCode)) {
            return "format_decoder";
        }
        if (errorCode != null && errorCode.startsWith("E_CONFIG_")) {
            return "handoff_config";
        }
        if (errorCode != null && errorCode.startsWith("E_PLAYER_")) {
            return "player_lifecycle";
        }
        return "player";
    }

    static String detail(
            String correlationId,
            String phase,
            String errorCode,
            int media3ErrorCode,
            String media3ErrorName,
            int httpStatus,
            String manifestContentType,
            String mediaSource,
            String manifestType,
            String drmScheme,
            Throwable throwable) {
        // Identifiers that must be single tokens go through safeToken or safeCode and are replaced
        // outright when invalid. The content type and source are free text and are redacted
        // instead, and the two ints are written as they are.
        StringBuilder detail = new StringBuilder();
        detail.append("playback_error correlation=")
                .append(safeToken(correlationId))
                .append(" phase=")
                .append(safeToken(phase))
                .append(" code=")
                .append(safeCode(errorCode))
                .append(" media3_error_code=")
                .append(media3ErrorCode)
                .append(" media3_error_name=")
                .append(safeToken(media3ErrorName))
                .append(" http_status=")
                .append(httpStatus)
                .append(" manifest_content_type=")
                .append(redact(manifestContentType))
                .append(" source=")
                .append(redact(mediaSource))
                .append(" manifest_type=")
                .append(safeToken(manifestType))
                .append(" drm_scheme=")
                .append(safeToken(drmScheme));
        int depth = 0;
        Throwable current = throwable;
        // Writes at most 16 links, cause_0 to cause_15. A throwable that names itself as its cause
        // ends the walk, and longer cycles stop at the depth limit.
        while (current != null && depth < 16) {
            detail.append(" cause_").append(depth).append("_type=")
                    .append(current.getClass().getName())
                    .append(" cause_").append(depth).append("_message=")
                    .append(redact(current.getMessage()));
            Throwable cause = current.getCause();
            if (cause == current) {
                break;
            }
            current = cause;
            depth += 1;
        }
        if (throwable != null) {
            StringWriter stack = new StringWriter();
            // printStackTrace also prints the causes, and redact turns its line breaks into spaces
            // so the stack stays on the single detail line.
            throwable.printStackTrace(new PrintWriter(stack));
            detail.append(" stack=").append(redact(stack.toString()));
        }
        // The whole line is cut to 16384 characters again; the stack comes last, so with a long
        // trace it is the tail of the stack text that gets dropped.
        return bounded(detail.toString());
    }

    static String redact(String raw) {
        String value = raw == null ? "none" : raw;
        // Bearer and Basic credentials are masked first, so "Bearer abc.def" becomes "Bearer
        // [REDACTED]". Null input is logged as none.
        value = BEARER.matcher(value).replaceAll("$1 [REDACTED]");
        value = SENSITIVE_PAIR.matcher(value).replaceAll("$1=[REDACTED]");
        value = USERINFO.matcher(value).replaceAll("$1[REDACTED]@");
        value = value.replace('\0', ' ').replace('\r', ' ').replace('\n', ' ');
        return bounded(value);
    }

    private static String safeCode(String code) {
        // Accepts only E_ followed by 1 to 126 capital letters, digits or underscores, so
        // e_network or a 129-character code becomes E_UNKNOWN.
        return code != null && code.matches("E_[A-Z0-9_]{1,126}")
                ? code
                : "E_UNKNOWN";
    }

    private static String safeToken(String token) {
        // Allows 1 to 128 letters, digits, dots, underscores, colons or hyphens. A UUID passes,
        // while an empty string or text with spaces becomes unknown.
        return token != null && token.matches("[A-Za-z0-9._:-]{1,128}")
                ? token
                : "unknown";
    }

    private static String bounded(String value) {
        return value.length() <= MAX_TEXT ? value : value.substring(0, MAX_TEXT);
    }
}
