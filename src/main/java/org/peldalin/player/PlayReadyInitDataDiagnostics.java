package org.peldalin.player;

import java.nio.charset.StandardCharsets;

/** Metadata-only checks of PlayReady init data; nothing of its content is returned. */
final class PlayReadyInitDataDiagnostics {
    private PlayReadyInitDataDiagnostics() {
    }

    /**
     * True when the PlayReady header (UTF-16LE XML inside the PSSH box) holds a non-empty LA_URL
     * element. The XML may start at an odd offset, so both alignments are read. Null gives false.
     */
    static boolean containsLaUrl(byte[] data) {
        if (data == null) return false;
        for (int offset = 0; offset < 2 && offset < data.length; offset++) {
            String text = new String(data, offset, data.length - offset, StandardCharsets.UTF_16LE);
            int start = text.indexOf("<LA_URL>");
            if (start >= 0 && !text.startsWith("</LA_URL>", start + 8)) return true;
        }
        return false;
    }
}
