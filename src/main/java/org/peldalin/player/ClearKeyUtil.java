/*
 * Converts 128-bit ClearKey identifiers and keys between hex, unpadded base64url and bytes, and
 * builds an EME ClearKey license response. buildJwkResponse decodes each requested key ID with
 * decodeBase64Url128, re-encodes it with base64Url, and uses that string to look up the key map.
 * The map's keys must therefore be in that same base64url form. Hex errors raise E_CONFIG and all
 * license errors raise E_LICENSE.
 */
package org.peldalin.player;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class ClearKeyUtil {
    private static final char[] BASE64URL =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_"
                    .toCharArray();

    private ClearKeyUtil() {
    }

    /**
     * Reads two hex digits per byte, high nibble first, with either letter case; for example "0f"
     * gives high 0 and low 15, so the byte is 0x0f.
     */
    static byte[] decodeHex128(String value) {
        if (value == null || value.length() != 32) {
            throw new IllegalArgumentException("E_CONFIG");
        }
        byte[] result = new byte[16];
        for (int i = 0; i < result.length; i++) {
            int high = Character.digit(value.charAt(i * 2), 16);
            int low = Character.digit(value.charAt(i * 2 + 1), 16);
            if (high < 0 || low < 0) {
                throw new IllegalArgumentException("E_CONFIG");
            }
            result[i] = (byte) ((high << 4) | low);
        }
        return result;
    }

    static String base64Url(byte[] bytes) {
        // The capacity is the unpadded output length; 16 bytes give (64 + 2) / 3 = 22 characters.
        StringBuilder result = new StringBuilder((bytes.length * 4 + 2) / 3);
        int offset = 0;
        for (; offset + 2 < bytes.length; offset += 3) {
            int block = ((bytes[offset] & 0xff) << 16)
                    | ((bytes[offset + 1] & 0xff) << 8)
                    | (bytes[offset + 2] & 0xff);
            result.append(BASE64URL[(block >>> 18) & 63]);
            result.append(BASE64URL[(block >>> 12) & 63]);
            result.append(BASE64URL[(block >>> 6) & 63]);
            result.append(BASE64URL[block & 63]);
        }
        // A leftover byte yields two characters and two leftover bytes yield three, with no '='
        // padding, so 16 bytes encode as five full groups plus two characters.
        if (bytes.length - offset == 1) {
            int block = (bytes[offset] & 0xff) << 16;
            result.append(BASE64URL[(block >>> 18) & 63]);
            result.append(BASE64URL[(block >>> 12) & 63]);
        } else if (bytes.length - offset == 2) {
            int block = ((bytes[offset] & 0xff) << 16)
                    | ((bytes[offset + 1] & 0xff) << 8);
            result.append(BASE64URL[(block >>> 18) & 63]);
            result.append(BASE64URL[(block >>> 12) & 63]);
            result.append(BASE64URL[(block >>> 6) & 63]);
        }
        return result.toString();
    }

    static byte[] decodeBase64Url128(String value) {
        if (value == null || value.length() != 22) {
            throw new IllegalArgumentException("E_LICENSE");
        }
        byte[] result = new byte[16];
        int resultOffset = 0;
        int bitBuffer = 0;
        int bitCount = 0;
        for (int i = 0; i < value.length(); i++) {
            int digit = decodeBase64UrlCharacter(value.charAt(i));
            if (digit < 0) {
                throw new IllegalArgumentException("E_LICENSE");
            }
            // Only the low bitCount + 8 bits are read, so older bits pushed off the top of the int
            // do no harm.
            bitBuffer = (bitBuffer << 6) | digit;
            bitCount += 6;
            while (bitCount >= 8) {
                bitCount -= 8;
                if (resultOffset >= result.length) {
                    // Canonical unpadded encoding contains exactly 22 characters.
                    throw new IllegalArgumentException("E_LICENSE");
                }
                result[resultOffset++] = (byte) ((bitBuffer >>> bitCount) & 0xff);
            }
        }
        // 22 characters carry 132 bits, so exactly 16 bytes must come out with 4 bits left over.
        if (resultOffset != result.length) {
            throw new IllegalArgumentException("E_LICENSE");
        }
        // Accept only canonical padding bits for a 128-bit ClearKey identifier.
        if (bitCount != 4 || (bitBuffer & 0x0f) != 0) {
            throw new IllegalArgumentException("E_LICENSE");
        }
        return result;
    }

    /**
     * Returns UTF-8 JSON of the form
     * {"keys":[{"kty":"oct","kid":...,"k":...}],"type":"temporary"}. Any unknown ID, or a key that
     * is not 16 bytes, fails the whole response.
     */
    static byte[] buildJwkResponse(Map<String, byte[]> keys, List<String> requestKidsBase64Url) {
        if (keys == null || requestKidsBase64Url == null || requestKidsBase64Url.isEmpty()) {
            throw new IllegalArgumentException("E_LICENSE");
        }
        // A LinkedHashMap keeps the requested order, and a repeated ID keeps its first position
        // and appears only once.
        LinkedHashMap<String, byte[]> selected = new LinkedHashMap<>();
        for (String encodedKid : requestKidsBase64Url) {
            byte[] kid = decodeBase64Url128(encodedKid);
            String normalizedKid = base64Url(kid);
            byte[] key = keys.get(normalizedKid);
            if (key == null || key.length != 16) {
                throw new IllegalArgumentException("E_LICENSE");
            }
            selected.put(normalizedKid, key);
        }
        StringBuilder json = new StringBuilder("{\"keys\":[");
        boolean first = true;
        for (Map.Entry<String, byte[]> entry : selected.entrySet()) {
            if (!first) {
                json.append(',');
            }
            first = false;
            json.append("{\"kty\":\"oct\",\"kid\":\"")
                    .append(entry.getKey())
                    .append("\",\"k\":\"")
                    .append(base64Url(entry.getValue()))
                    .append("\"}");
        }
        json.append("],\"type\":\"temporary\"}");
        return json.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Maps a character to its 6-bit value, the inverse of the BASE64URL table; for example 'a'
     * gives 26 and '-' gives 62, and any other character gives -1.
     */
    private static int decodeBase64UrlCharacter(char character) {
        if (character >= 'A' && character <= 'Z') {
            return character - 'A';
        }
        if (character >= 'a' && character <= 'z') {
            return character - 'a' + 26;
        }
        if (character >= '0' && character <= '9') {
            return character - '0' + 52;
        }
        if (character == '-') {
            return 62;
        }
        if (character == '_') {
            return 63;
        }
        return -1;
    }
}
