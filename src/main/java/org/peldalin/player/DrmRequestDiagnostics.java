package org.peldalin.player;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Describes a PlayReady licence challenge for the private diagnostic log: its size, whether it is
 * XML and which element paths it has. Element names pass SafeDrmDiagnostics.name; no text or
 * attribute value is ever returned.
 */
final class DrmRequestDiagnostics {
    private static final int MAX_DEPTH = 16;
    private static final int MAX_PATHS = 64;

    private DrmRequestDiagnostics() {
    }

    /**
     * The first line is "drm_request class=xml|opaque bytes=N"; for XML one "drm_request_xml
     * path=..." line follows per distinct element path, in document order, at most 64. Anything the
     * parser refuses, or nesting deeper than 16, makes the body opaque.
     */
    static Iterable<String> classify(byte[] body) {
        int length = body == null ? 0 : body.length;
        Set<String> paths = xmlPaths(body);
        List<String> lines = new ArrayList<>();
        lines.add("drm_request class=" + (paths == null ? "opaque" : "xml") + " bytes=" + length);
        if (paths != null) {
            for (String path : paths) lines.add("drm_request_xml path=" + path);
        }
        return lines;
    }

    private static Set<String> xmlPaths(byte[] body) {
        if (body == null || body.length == 0) return null;
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            parser.setInput(new ByteArrayInputStream(body), null);
            Set<String> paths = new LinkedHashSet<>();
            StringBuilder path = new StringBuilder("$");
            List<Integer> marks = new ArrayList<>();
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT;
                    event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    if (marks.size() >= MAX_DEPTH) return null;
                    marks.add(path.length());
                    path.append('/').append(SafeDrmDiagnostics.name(parser.getName()));
                    if (paths.size() < MAX_PATHS) paths.add(path.toString());
                } else if (event == XmlPullParser.END_TAG && !marks.isEmpty()) {
                    path.setLength(marks.remove(marks.size() - 1));
                }
            }
            return paths.isEmpty() ? null : paths;
        } catch (Exception error) {
            return null;
        }
    }
}
