package org.peldalin.player;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Headers;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The playback-config JSON handed over with a stream. The names are the ones
 * PlaybackTraceDiagnostics.configSnapshot reports: manifest_type, manifest_headers (an array of
 * [name, value] pairs), video_constraints {max_width, max_height} and drm {scheme, license_url,
 * license_headers, clear_keys, license_request_template, license_response_template}.
 */
final class PlaybackConfig {
    final String manifestType;
    final List<Header> manifestHeaders;
    /** Null when the config sets no limit. */
    final VideoConstraints videoConstraints;
    /** Null for a clear stream. */
    final Drm drm;

    private PlaybackConfig(JSONObject root) throws JSONException {
        manifestType = root.getString("manifest_type");
        if (manifestType.isEmpty()) throw new JSONException("manifest_type");
        manifestHeaders = headers(root, "manifest_headers");
        videoConstraints = root.isNull("video_constraints") ? null
                : new VideoConstraints(root.getJSONObject("video_constraints"));
        drm = root.isNull("drm") ? null : new Drm(root.getJSONObject("drm"));
    }

    /**
     * Anything the player cannot use (not a JSON object, no manifest_type, a header OkHttp would
     * refuse, a limit below 1, a key that is not 32 hex digits) throws
     * IllegalArgumentException("E_CONFIG_PLAYBACK"). The cause is dropped, so no config text
     * reaches a log through it.
     */
    static PlaybackConfig parse(String json) {
        try {
            return new PlaybackConfig(new JSONObject(json));
        } catch (JSONException | RuntimeException error) {
            throw new IllegalArgumentException("E_CONFIG_PLAYBACK");
        }
    }

    /**
     * Zeroes the clear keys and empties the map, which the ClearKey callback shares, so the key
     * material does not outlive the player.
     */
    void destroy() {
        if (drm == null) return;
        for (byte[] key : drm.clearKeys.values()) Arrays.fill(key, (byte) 0);
        drm.clearKeys.clear();
    }

    /** An absent or null entry gives an empty list. */
    private static List<Header> headers(JSONObject parent, String name) throws JSONException {
        List<Header> result = new ArrayList<>();
        JSONArray pairs = parent.isNull(name) ? new JSONArray() : parent.getJSONArray(name);
        for (int i = 0; i < pairs.length(); i++) {
            JSONArray pair = pairs.getJSONArray(i);
            if (pair.length() != 2) throw new JSONException(name);
            Header header = new Header(pair.getString(0), pair.getString(1));
            // OkHttp's own check: a non-empty name and no control characters in name or value.
            Headers.of(header.name, header.value);
            result.add(header);
        }
        return result;
    }

    /** An absent or null entry gives "". */
    private static String text(JSONObject parent, String name) throws JSONException {
        return parent.isNull(name) ? "" : parent.getString(name);
    }

    static final class Header {
        final String name;
        final String value;

        Header(String name, String value) {
            this.name = name;
            this.value = value;
        }
    }

    static final class VideoConstraints {
        final int maxWidth;
        final int maxHeight;

        private VideoConstraints(JSONObject root) throws JSONException {
            maxWidth = root.getInt("max_width");
            maxHeight = root.getInt("max_height");
            if (maxWidth < 1 || maxHeight < 1) throw new JSONException("video_constraints");
        }
    }

    static final class Drm {
        /** The player takes org.w3.clearkey, com.widevine.alpha or com.microsoft.playready. */
        final String scheme;
        final String licenseUrl;
        final List<Header> licenseHeaders;
        /**
         * clear_keys maps hex key ids to hex keys, 32 digits each; here the id is unpadded
         * base64url, the form ClearKeyUtil.buildJwkResponse looks up.
         */
        final Map<String, byte[]> clearKeys = new LinkedHashMap<>();
        /** "b{SSM}" in it stands for the base64 challenge. */
        final String licenseRequestTemplate;
        final String licenseResponseTemplate;

        private Drm(JSONObject root) throws JSONException {
            scheme = root.getString("scheme");
            licenseUrl = text(root, "license_url");
            licenseHeaders = headers(root, "license_headers");
            licenseRequestTemplate = text(root, "license_request_template");
            licenseResponseTemplate = text(root, "license_response_template");
            JSONObject keys = root.isNull("clear_keys") ? new JSONObject()
                    : root.getJSONObject("clear_keys");
            for (Iterator<String> ids = keys.keys(); ids.hasNext(); ) {
                String id = ids.next();
                clearKeys.put(ClearKeyUtil.base64Url(ClearKeyUtil.decodeHex128(id)),
                        ClearKeyUtil.decodeHex128(keys.getString(id)));
            }
        }
    }
}
