/*
 * Builds single-line "manifest_http" log records for manifest requests, responses, final outcomes
 * and failures. Each formatter starts with prefix, which adds the correlation id, the event name
 * and an optional hop. Every free-text field then passes a character allow-list that drops other
 * characters, caps the length and falls back to "unknown". Counts and elapsed times are clamped at
 * zero, and header names are filtered, sorted and joined.
 */
package org.peldalin.player;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/** Metadata-only HTTP diagnostics. Never accepts, logs, or formats URL/header values. */
final class ManifestHttpDiagnostics {
    private ManifestHttpDiagnostics() {
    }

    /** Generates a per-manifest-request identifier. The resulting string is safe to print. */
    static String newCorrelationId() {
        // Keeps the first 8 characters of a random UUID, which are hex digits, so safeId passes
        // the value through unchanged.
        return UUID.randomUUID().toString().substring(0, 8);
    }

    static String formatRequest(
            String correlationId,
            int hop,
            String method,
            String protocol,
            boolean sameOrigin,
            boolean initial,
            Collection<String> headerNames) {
        return prefix(correlationId, "request", hop)
                + " method=" + safeToken(method)
                + " protocol=" + safeToken(protocol)
                + " same_origin=" + sameOrigin
                + " initial=" + initial
                + " headers=" + safeHeaderNames(headerNames);
    }

    static String formatResponse(
            String correlationId,
            int hop,
            int code,
            String protocol,
            boolean sameOrigin,
            int priorResponses,
            long elapsedMilliseconds) {
        return prefix(correlationId, "response", hop)
                + " code=" + code
                + " protocol=" + safeToken(protocol)
                + " same_origin=" + sameOrigin
                + " redirect=" + (code >= 300 && code < 400)
                + " prior_responses=" + Math.max(0, priorResponses)
                + " elapsed_ms=" + Math.max(0L, elapsedMilliseconds);
    }

    static String formatFinalResponse(
            String correlationId,
            int code,
            String protocol,
            int priorResponses,
            long elapsedMilliseconds) {
        // A hop of -1 makes prefix leave out the hop field, since a final record is not tied to
        // one hop.
        return prefix(correlationId, "final", -1)
                + " code=" + code
                + " protocol=" + safeToken(protocol)
                + " prior_responses=" + Math.max(0, priorResponses)
                + " elapsed_ms=" + Math.max(0L, elapsedMilliseconds);
    }

    static String formatFailure(
            String correlationId,
            int hop,
            String stage,
            String exceptionClassName,
            long elapsedMilliseconds) {
        return prefix(correlationId, "failure", hop)
                + " stage=" + safeToken(stage)
                + " exception=" + safeClassName(exceptionClassName)
                + " elapsed_ms=" + Math.max(0L, elapsedMilliseconds);
    }

    private static String prefix(String correlationId, String event, int hop) {
        String base = "manifest_http id=" + safeId(correlationId) + " event=" + event;
        // Example: prefix("ab-12", "request", 2) gives "manifest_http id=ab12 event=request
        // hop=2"; any negative hop gives the same string without " hop=2".
        return hop >= 0 ? base + " hop=" + hop : base;
    }

    private static String safeId(String correlationId) {
        if (correlationId == null) {
            return "unknown";
        }
        // Removes every non-alphanumeric character and keeps at most 12; null or a value left
        // empty gives "unknown".
        String value = correlationId.replaceAll("[^A-Za-z0-9]", "");
        return value.isEmpty() ? "unknown" : value.substring(0, Math.min(12, value.length()));
    }

    private static String safeToken(String value) {
        if (value == null) {
            return "unknown";
        }
        // Lowercases with Locale.ROOT, so the result does not depend on the device locale, then
        // keeps only a-z, 0-9, '.', '_' and '-' up to 48 characters; for example "HTTP/1.1"
        // becomes "http1.1".
        String token = value.toLowerCase(java.util.Locale.ROOT)
                .replaceAll("[^a-z0-9._-]", "");
        return token.isEmpty() ? "unknown" : token.substring(0, Math.min(48, token.length()));
    }

    private static String safeClassName(String value) {
        if (value == null) {
            return "unknown";
        }
        // Keeps the letters, digits, '_', '.' and '$' used in Java binary class names, up to 160
        // characters.
        String className = value.replaceAll("[^A-Za-z0-9_.$]", "");
        return className.isEmpty() ? "unknown"
                : className.substring(0, Math.min(160, className.length()));
    }

    private static String safeHeaderNames(Collection<String> names) {
        List<String> safe = new ArrayList<>();
        if (names != null) {
            for (String name : names) {
                // Names with any character outside the HTTP token set are dropped, not cleaned,
                // and duplicates are kept. A null or empty collection gives an empty string.
                if (name != null && name.matches("[A-Za-z0-9!#$%&'*+.^_`|~-]+")) {
                    safe.add(name);
                }
            }
        }
        Collections.sort(safe, String.CASE_INSENSITIVE_ORDER);
        return String.join(",", safe);
    }
}
