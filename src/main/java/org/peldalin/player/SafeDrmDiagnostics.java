/*
 * Reduces DRM diagnostic names, key/value scalars and status text to strings that can go into
 * logs, by allowing only a small set of ASCII characters and replacing anything else with fixed
 * placeholders. name() checks identifiers, scalar() shows only a value's type unless the key is
 * status, error or code, and authorizedStatus() passes short status phrases through.
 */
package org.peldalin.player;

/**
 * Converts DRM diagnostics into values that are safe for log consumers.
 * Scalar values are reduced to their type unless they are small integer or
 * boolean enumerations of a status field.
 */
final class SafeDrmDiagnostics {

    private static final int MAX_NAME_LENGTH = 64;
    private static final int MAX_AUTHORIZED_STATUS_LENGTH = 80;
    private static final long MIN_ENUM_VALUE = -1_000_000L;
    private static final long MAX_ENUM_VALUE = 1_000_000L;

    private SafeDrmDiagnostics() {
    }

    /**
     * Accepts 1–64 characters that start with an ASCII letter or underscore and continue with
     * letters, digits, _, -, . or :; so "drm.security_level" is kept, while "1abc" or a name
     * containing a space becomes "<unsafe-name>".
     */
    static String name(String value) {
        if (value == null || value.isEmpty() || value.length() > MAX_NAME_LENGTH) {
            return "<unsafe-name>";
        }
        char first = value.charAt(0);
        if (!isAsciiLetter(first) && first != '_') {
            return "<unsafe-name>";
        }
        for (int index = 1; index < value.length(); index++) {
            char current = value.charAt(index);
            boolean allowed = isAsciiLetter(current)
                    || (current >= '0' && current <= '9')
                    || current == '_'
                    || current == '-'
                    || current == '.'
                    || current == ':';
            if (!allowed) {
                return "<unsafe-name>";
            }
        }
        return value;
    }

    /**
     * Traced: ("status", 3) gives "type=number enum=3", ("Error", true) gives "type=boolean
     * enum=true", ("status", 5000000L) gives "type=number", and ("session", 3) gives
     * "type=number". Floats, doubles and strings never show their value.
     */
    static String scalar(String key, Object value) {
        String type = scalarType(value);
        if (!isStatusField(key)) {
            return "type=" + type;
        }
        if (value instanceof Boolean) {
            return "type=boolean enum=" + value;
        }
        if (value instanceof Byte
                || value instanceof Short
                || value instanceof Integer
                || value instanceof Long) {
            long number = ((Number) value).longValue();
            if (number >= MIN_ENUM_VALUE && number <= MAX_ENUM_VALUE) {
                return "type=number enum=" + number;
            }
        }
        return "type=" + type;
    }

    static String scalarType(Object value) {
        if (value == null) {
            return "null";
        }
        if (value instanceof Boolean) {
            return "boolean";
        }
        if (value instanceof Number) {
            return "number";
        }
        if (value instanceof String) {
            return "string";
        }
        return "unknown";
    }

    /**
     * Allows up to 80 characters of letters, digits, _, -, ., : and spaces, and redacts any run of
     * more than 32 non-space characters, so "license expired" passes while a 40-character hex
     * string, or any text with a tab, becomes "<redacted-sensitive>".
     */
    static String authorizedStatus(String value) {
        if (value == null || value.isEmpty()
                || value.length() > MAX_AUTHORIZED_STATUS_LENGTH) {
            return "<redacted-sensitive>";
        }
        int consecutiveTokenCharacters = 0;
        for (int index = 0; index < value.length(); index++) {
            char current = value.charAt(index);
            boolean token = isAsciiLetter(current)
                    || (current >= '0' && current <= '9')
                    || current == '_'
                    || current == '-'
                    || current == '.'
                    || current == ':';
            if (!token && current != ' ') {
                return "<redacted-sensitive>";
            }
            if (token) {
                consecutiveTokenCharacters++;
                if (consecutiveTokenCharacters > 32) {
                    return "<redacted-sensitive>";
                }
            } else {
                // A space resets the run length, so only contiguous token characters count toward
                // the limit of 32.
                consecutiveTokenCharacters = 0;
            }
        }
        return value;
    }

    /**
     * Matching ignores case, so "STATUS" and "Code" also count as status fields.
     */
    private static boolean isStatusField(String key) {
        return "status".equalsIgnoreCase(key)
                || "error".equalsIgnoreCase(key)
                || "code".equalsIgnoreCase(key);
    }

    private static boolean isAsciiLetter(char value) {
        return (value >= 'a' && value <= 'z') || (value >= 'A' && value <= 'Z');
    }
}
