/*
 * Parses and re-serializes a JSON channel menu for an M3U8 playlist under strict rules. parse
 * checks the size, requires exactly the expected keys at each level, checks every value, and
 * builds an immutable config whose channel list keeps the JSON order. encodeWithCurrentIndex
 * writes the same data back with a different current channel, again within the size limit. Every
 * rejection, including org.json parse errors, surfaces as one IllegalArgumentException with
 * message E_CHANNEL_MENU, so callers cannot tell which rule failed.
 */
package org.peldalin.player;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ChannelMenuConfig {
    /**
     * The limit counts UTF-8 bytes rather than chars, so 100,000 three-byte characters (300,000
     * bytes) are rejected even though the string length is under 262,144.
     */
    static final int MAX_JSON_BYTES = 256 * 1024;
    static final int MAX_ITEMS = 500;
    private static final int MAX_TITLE_LENGTH = 160;
    private static final int MAX_PLAYLIST_NAME_LENGTH = 255;
    private static final int MAX_TVG_ID_LENGTH = 128;
    /**
     * Exactly 32 lowercase hex characters; uppercase digits fail the match.
     */
    private static final Pattern GENERATION = Pattern.compile("[0-9a-f]{32}");
    private static final Set<String> ROOT_FIELDS = setOf(
            "version", "generation", "playlist_name", "current_index", "channels");
    private static final Set<String> ITEM_FIELDS = setOf("index", "title", "tvg_id");

    final String generation;
    final String playlistName;
    final int currentIndex;
    final List<Item> channels;

    private ChannelMenuConfig(String generation, String playlistName, int currentIndex, List<Item> channels) {
        this.generation = generation;
        this.playlistName = playlistName;
        this.currentIndex = currentIndex;
        this.channels = channels;
    }

    static ChannelMenuConfig parse(String json) {
        try {
            // The size is checked before JSON parsing, so oversized input is never handed to the
            // parser.
            if (json == null || json.isEmpty()
                    || json.getBytes(StandardCharsets.UTF_8).length > MAX_JSON_BYTES) {
                throw configError();
            }
            JSONObject root = new JSONObject(json);
            requireOnly(root, ROOT_FIELDS);
            if (root.getInt("version") != 1) {
                throw configError();
            }
            String generation = root.getString("generation");
            if (!GENERATION.matcher(generation).matches()) {
                throw configError();
            }
            String playlistName = safe(root.getString("playlist_name"), MAX_PLAYLIST_NAME_LENGTH, false);
            // The name must be a bare file name ending in .m3u8 (case-insensitive), so values with
            // either path separator are rejected.
            if (playlistName.indexOf('/') >= 0 || playlistName.indexOf('\\') >= 0
                    || !playlistName.toLowerCase(Locale.ROOT).endsWith(".m3u8")) {
                throw configError();
            }
            int currentIndex = root.getInt("current_index");
            JSONArray array = root.getJSONArray("channels");
            // The list must hold between 1 and MAX_ITEMS entries, so an empty channel list is an
            // error rather than an empty menu.
            if (array.length() < 1 || array.length() > MAX_ITEMS) {
                throw configError();
            }
            ArrayList<Item> items = new ArrayList<>();
            HashSet<Integer> indexes = new HashSet<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                requireOnly(object, ITEM_FIELDS);
                int index = object.getInt("index");
                String title = safe(object.getString("title"), MAX_TITLE_LENGTH, false);
                String tvgId = safe(object.getString("tvg_id"), MAX_TVG_ID_LENGTH, true);
                // The set rejects negative or repeated indexes; indexes need not be contiguous or
                // sorted, so [5, 2, 9] is valid.
                if (index < 0 || !indexes.add(index)) {
                    throw configError();
                }
                items.add(new Item(index, title, tvgId));
            }
            // current_index must name a channel that exists, which lets callers rely on
            // positionForIndex finding it.
            if (!indexes.contains(currentIndex)) {
                throw configError();
            }
            return new ChannelMenuConfig(generation, playlistName, currentIndex,
                    Collections.unmodifiableList(items));
        } catch (JSONException | IllegalArgumentException error) {
            throw configError();
        }
    }

    /**
     * Maps a channel index to its list position by linear search; for indexes [5, 2, 9], index 9
     * gives 2, and an absent index gives -1.
     */
    int positionForIndex(int index) {
        for (int i = 0; i < channels.size(); i++) {
            if (channels.get(i).index == index) {
                return i;
            }
        }
        return -1;
    }

    String encodeWithCurrentIndex(int index) {
        if (positionForIndex(index) < 0) {
            throw configError();
        }
        try {
            JSONObject root = new JSONObject();
            root.put("version", 1);
            root.put("generation", generation);
            root.put("playlist_name", playlistName);
            root.put("current_index", index);
            JSONArray array = new JSONArray();
            for (Item item : channels) {
                JSONObject object = new JSONObject();
                object.put("index", item.index);
                object.put("title", item.title);
                object.put("tvg_id", item.tvgId);
                array.put(object);
            }
            root.put("channels", array);
            String result = root.toString();
            // The encoded text is checked against the same byte limit that parse applies to its
            // input.
            if (result.getBytes(StandardCharsets.UTF_8).length > MAX_JSON_BYTES) {
                throw configError();
            }
            return result;
        } catch (JSONException error) {
            throw configError();
        }
    }

    /**
     * Returns the value unchanged, or throws if it is null, longer than maxLength UTF-16 chars,
     * empty when not allowed, or holds a control character below 0x20 or DEL.
     */
    private static String safe(String value, int maxLength, boolean allowEmpty) {
        if (value == null || value.length() > maxLength || (!allowEmpty && value.isEmpty())) {
            throw configError();
        }
        for (int i = 0; i < value.length(); i++) {
            char character = value.charAt(i);
            if (character < 0x20 || character == 0x7f) {
                throw configError();
            }
        }
        return value;
    }

    /**
     * Rejects any key outside the field set, and containsAll then requires every listed field to
     * be present, so the keys must match the set exactly.
     */
    private static void requireOnly(JSONObject object, Set<String> fields) throws JSONException {
        Iterator<String> keys = object.keys();
        Set<String> seen = new HashSet<>();
        while (keys.hasNext()) {
            String key = keys.next();
            if (!fields.contains(key) || !seen.add(key)) {
                throw configError();
            }
        }
        if (!seen.containsAll(fields)) {
            throw configError();
        }
    }

    private static Set<String> setOf(String... values) {
        HashSet<String> result = new HashSet<>();
        Collections.addAll(result, values);
        return Collections.unmodifiableSet(result);
    }

    private static IllegalArgumentException configError() {
        return new IllegalArgumentException("E_CHANNEL_MENU");
    }

    /**
     * One channel entry; title is non-empty and tvgId may be empty, as enforced in parse.
     */
    static final class Item {
        final int index;
        final String title;
        final String tvgId;

        Item(int index, String title, String tvgId) {
            this.index = index;
            this.title = title;
            this.tvgId = tvgId;
        }
    }
}
