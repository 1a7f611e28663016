/*
 * Stores QuadPiP state as JSON files in a private directory under getFilesDir(). There is one
 * session file per random UUID token, which holds the channel menu, plus one command file and one
 * result file for each of the slots 0–3. createSession writes the session and then deletes every
 * slot's command and result. writeAssignment and writeCancel overwrite a single slot's command,
 * and consumeResult reads a slot's result, checks it against the expected generation and deletes
 * it. Every write goes through writeAtomic and replaceAtomically (temporary file, fsync, rename),
 * every read goes through readBounded with a per-kind size cap, and any failure becomes "", null
 * or false rather than an exception.
 */
package org.peldalin.player;

import android.content.Context;
import android.system.ErrnoException;
import android.system.Os;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * File-based exchange of QuadPiP sessions, per-slot commands and per-slot
 * results, stored under the app's private files directory.
 */
final class QuadPipStateStore {

    private static final String TAG = "m3uQuadPipState";
    private static final String DIRECTORY = ".quadpip";
    /**
     * 260 KiB (266240 bytes); readSession applies this cap to reads and createSession applies it
     * to writes.
     */
    private static final int MAX_SESSION_BYTES = 260 * 1024;
    /**
     * 96 KiB (98304 bytes); consumeResult rejects larger result files before it allocates a
     * buffer.
     */
    private static final int MAX_RESULT_BYTES = 96 * 1024;
    /**
     * Filled in by commandFilename, so slot 2 gives command-2.json.
     */
    private static final String COMMAND_FILE = "command-%d.json";
    /**
     * Accepts only the 36-character lowercase hex form that UUID.randomUUID().toString() produces,
     * and it is checked before a token is put into a file name.
     */
    private static final Pattern TOKEN =
            Pattern.compile("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}");

    private QuadPipStateStore() {
    }

    /**
     * Returns the new token on success, or "" when the menu is null, the initial index has no
     * position in it, or encoding or writing fails.
     */
    static String createSession(Context context, ChannelMenuConfig menu, int initialIndex) {
        if (menu == null || menu.positionForIndex(initialIndex) < 0) {
            return "";
        }
        String token = UUID.randomUUID().toString();
        try {
            JSONObject root = new JSONObject();
            root.put("version", 1);
            root.put("token", token);
            root.put("generation", menu.generation);
            // The menu is encoded with initialIndex as its current index and then parsed back, so
            // it nests as a JSON object instead of an escaped string.
            root.put("menu", new JSONObject(menu.encodeWithCurrentIndex(initialIndex)));
            writeAtomic(context, sessionFilename(token), ".session-",
                    root.toString().getBytes(StandardCharsets.UTF_8), MAX_SESSION_BYTES);
            // Runs only after the session write has succeeded; it removes all four slots' command
            // and result files so that none from an earlier session remain.
            clearTransient(context);
            return token;
        } catch (IOException | JSONException | ErrnoException exception) {
            // Only the exception's class name is logged, not its message.
            Log.w(TAG, "Unable to create QuadPiP session: " + exception.getClass().getSimpleName());
            return "";
        }
    }

    /**
     * Returns null for a malformed token, a missing, empty or oversized file, bad JSON, a version
     * other than 1, a stored token that differs from the requested one, or a generation mismatch.
     */
    static Session readSession(Context context, String token) {
        if (!validToken(token)) {
            return null;
        }
        File file = new File(directory(context), sessionFilename(token));
        try {
            JSONObject root = new JSONObject(new String(readBounded(file, MAX_SESSION_BYTES),
                    StandardCharsets.UTF_8));
            if (root.getInt("version") != 1 || !token.equals(root.getString("token"))) {
                return null;
            }
            String generation = root.getString("generation");
            ChannelMenuConfig menu = ChannelMenuConfig.parse(root.getJSONObject("menu")
                    .toString());
            // The top-level generation has to equal the generation that the parsed menu reports,
            // otherwise the session is discarded.
            return generation.equals(menu.generation) ? new Session(token, menu) : null;
        } catch (IOException | JSONException | IllegalArgumentException exception) {
            return null;
        }
    }

    static boolean writeAssignment(Context context, String generation, int slot,
            int assignmentGeneration, int menuIndex, String requestId) {
        // Generation must be exactly 32 lowercase hex characters, slot must be in 0–3,
        // assignmentGeneration must be at least 1, menuIndex must not be negative, and requestId
        // must be 1–64 letters, digits or hyphens.
        if (generation == null || !generation.matches("[0-9a-f]{32}")
                || slot < 0 || slot >= 4 || assignmentGeneration < 1 || menuIndex < 0
                || requestId == null || !requestId.matches("[A-Za-z0-9-]{1,64}")) {
            return false;
        }
        try {
            JSONObject root = new JSONObject();
            root.put("version", 1);
            root.put("generation", generation);
            root.put("operation", "assign");
            root.put("slot", slot);
            root.put("assignment_generation", assignmentGeneration);
            root.put("index", menuIndex);
            root.put("request_id", requestId);
            // Replaces any pending command for this slot, with a 4096-byte cap on the encoded
            // JSON.
            writeAtomic(context, commandFilename(slot), ".command-",
                    root.toString().getBytes(StandardCharsets.UTF_8), 4096);
            return true;
        } catch (IOException | JSONException | ErrnoException exception) {
            return false;
        }
    }

    /**
     * Writes a cancel command for one slot; other slots' commands are left
     * untouched.
     */
    static boolean writeCancel(Context context, String generation, int slot,
            int assignmentGeneration, String requestId) {
        // Applies the same checks as writeAssignment, except that there is no menu index to check.
        if (generation == null || !generation.matches("[0-9a-f]{32}")
                || slot < 0 || slot >= 4 || assignmentGeneration < 1
                || requestId == null || !requestId.matches("[A-Za-z0-9-]{1,64}")) {
            return false;
        }
        try {
            JSONObject root = new JSONObject();
            root.put("version", 1);
            root.put("generation", generation);
            root.put("operation", "cancel");
            root.put("slot", slot);
            root.put("assignment_generation", assignmentGeneration);
            // A cancel command carries index -1, since valid assignment indexes are never
            // negative.
            root.put("index", -1);
            root.put("request_id", requestId);
            writeAtomic(context, commandFilename(slot), ".command-",
                    root.toString().getBytes(StandardCharsets.UTF_8), 4096);
            return true;
        } catch (IOException | JSONException | ErrnoException exception) {
            return false;
        }
    }

    /**
     * Returns null for a slot outside 0–3, a missing or unreadable file, or a result that the
     * Result constructor rejects.
     */
    static Result consumeResult(Context context, String expectedGeneration, int slot) {
        if (slot < 0 || slot >= 4) {
            return null;
        }
        File file = new File(directory(context), resultFilename(slot));
        if (!file.isFile()) {
            return null;
        }
        try {
            JSONObject root = new JSONObject(new String(readBounded(file, MAX_RESULT_BYTES),
                    StandardCharsets.UTF_8));
            // The Result constructor throws JSONException for a stale generation or for invalid
            // fields, and the catch below turns that into null.
            return new Result(root, expectedGeneration);
        } catch (IOException | JSONException exception) {
            return null;
        } finally {
            if (file.exists() && !file.delete()) {
                Log.w(TAG, "Unable to remove consumed QuadPiP result");
            }
        }
    }

    /**
     * An invalid token skips only the session deletion; the result files are still cleared, while
     * command files stay until the next createSession.
     */
    static void deleteSession(Context context, String token) {
        if (validToken(token)) {
            File file = new File(directory(context), sessionFilename(token));
            if (file.exists() && !file.delete()) {
                Log.w(TAG, "Unable to remove QuadPiP session");
            }
        }
        clearResults(context);
    }

    /**
     * Deletes result-0.json through result-3.json; the return value of delete() is not checked
     * here.
     */
    private static void clearResults(Context context) {
        for (int slot = 0; slot < 4; slot++) {
            File result = new File(directory(context), resultFilename(slot));
            if (result.exists()) {
                result.delete();
            }
        }
    }

    private static void clearTransient(Context context) {
        for (int slot = 0; slot < 4; slot++) {
            File command = new File(directory(context), commandFilename(slot));
            if (command.exists()) {
                command.delete();
            }
            File result = new File(directory(context), resultFilename(slot));
            if (result.exists()) {
                result.delete();
            }
        }
    }

    /**
     * Each call resolves the directory again under getFilesDir() and creates it when it is absent.
     */
    private static File directory(Context context) {
        File directory = new File(context.getFilesDir(), DIRECTORY);
        if (!directory.isDirectory()) {
            directory.mkdirs();
        }
        return directory;
    }

    /**
     * Rejects a file that is missing, empty or larger than limit before allocating, so limit also
     * bounds the byte array.
     */
    private static byte[] readBounded(File file, int limit) throws IOException {
        if (!file.isFile() || file.length() <= 0 || file.length() > limit) {
            throw new IOException("invalid file");
        }
        byte[] bytes = new byte[(int) file.length()];
        try (FileInputStream input = new FileInputStream(file)) {
            int offset = 0;
            // Loops because a single read() can return fewer bytes than were requested.
            while (offset < bytes.length) {
                int read = input.read(bytes, offset, bytes.length - offset);
                // Reaching end of stream before the recorded length (the file shrank) counts as a
                // failure instead of returning partial data.
                if (read < 0) {
                    throw new IOException("truncated file");
                }
                offset += read;
            }
        }
        return bytes;
    }

    private static void writeAtomic(Context context, String filename, String prefix,
            byte[] bytes, int limit) throws IOException, ErrnoException {
        // Empty payloads are rejected as well as those over limit; for example, a 5000-byte
        // command against 4096 fails.
        if (bytes.length <= 0 || bytes.length > limit) {
            throw new IOException("payload too large");
        }
        replaceAtomically(directory(context), filename, prefix, bytes);
    }

    /** Replaces directory/filename with bytes through a synced temporary file and one rename. */
    static void replaceAtomically(File directory, String filename, String prefix, byte[] bytes)
            throws IOException, ErrnoException {
        // The temporary file is created in the target directory so the rename stays on one
        // filesystem; its name is the prefix, random characters and ".tmp".
        File temporary = File.createTempFile(prefix, ".tmp", directory);
        try {
            try (FileOutputStream output = new FileOutputStream(temporary)) {
                output.write(bytes);
                output.flush();
                // Syncing before the rename means the new name never points at data that has not
                // reached storage.
                output.getFD().sync();
            }
            // Os.rename replaces an existing target in a single step, so a reader sees either the
            // old file or the new one.
            Os.rename(temporary.getAbsolutePath(),
                    new File(directory, filename).getAbsolutePath());
        } finally {
            // After a successful rename the temporary file no longer exists, so this only cleans
            // up after a failed write or rename.
            if (temporary.exists()) {
                temporary.delete();
            }
        }
    }

    private static String sessionFilename(String token) {
        return "session-" + token + ".json";
    }

    private static String commandFilename(int slot) {
        // Locale.ROOT keeps the slot number in ASCII digits whatever the default locale is.
        return String.format(Locale.ROOT, COMMAND_FILE, slot);
    }

    private static String resultFilename(int slot) {
        return "result-" + slot + ".json";
    }

    private static boolean validToken(String token) {
        return token != null && TOKEN.matcher(token).matches();
    }

    static final class Session {
        final String token;
        final ChannelMenuConfig menu;

        Session(String token, ChannelMenuConfig menu) {
            this.token = token;
            this.menu = menu;
        }
    }

    /**
     * A parsed result for one slot; only the fields of the status branch that was taken carry real
     * values.
     */
    static final class Result {
        final int slot;
        final int assignmentGeneration;
        final String requestId;
        final boolean ready;
        final String streamUrl;
        final String playbackConfigJson;
        final String channelTitle;
        final String tvgId;
        final Buffer buffer;
        final String errorCode;

        Result(JSONObject root, String expectedGeneration) throws JSONException {
            // expectedGeneration must match the file's generation; a mismatch is reported as a
            // "stale result".
            if (root.getInt("version") != 1
                    || !expectedGeneration.equals(root.getString("generation"))) {
                throw new JSONException("stale result");
            }
            slot = root.getInt("slot");
            assignmentGeneration = root.getInt("assignment_generation");
            requestId = root.getString("request_id");
            // Applies the same identity rules as the commands: slot 0–3, assignment generation of
            // at least 1, and a request id of 1–64 letters, digits or hyphens.
            if (slot < 0 || slot >= 4 || assignmentGeneration < 1
                    || !requestId.matches("[A-Za-z0-9-]{1,64}")) {
                throw new JSONException("invalid result identity");
            }
            String status = root.getString("status");
            // Status must be exactly "ready" or "error"; any other value makes the whole result
            // invalid.
            ready = "ready".equals(status);
            if (ready) {
                // streamUrl and playbackConfigJson are kept as given, while the title and tvg id
                // go through safe() with a 256-character cap.
                streamUrl = root.getString("stream_url");
                playbackConfigJson = root.getString("playback_config_json");
                channelTitle = safe(root.getString("channel_title"), 256);
                tvgId = safe(root.getString("tvg_id"), 256);
                buffer = new Buffer(root.getJSONObject("buffer"));
                errorCode = "";
            } else if ("error".equals(status)) {
                // An error result carries empty strings and a null buffer, and only errorCode is
                // filled, capped at 64 characters.
                streamUrl = "";
                playbackConfigJson = "";
                channelTitle = "";
                tvgId = "";
                buffer = null;
                errorCode = safe(root.getString("error_code"), 64);
            } else {
                throw new JSONException("invalid result status");
            }
        }
    }

    static final class Buffer {
        final int minBufferMs;
        final int maxBufferMs;
        final int playbackBufferMs;
        final int rebufferMs;
        final int targetBufferBytes;

        /**
         * Every key is required; for example, min 2000 with max 1000 is rejected, as is any
         * negative playback or rebuffer value, but targetBufferBytes is not range-checked.
         */
        Buffer(JSONObject root) throws JSONException {
            minBufferMs = root.getInt("min_buffer_ms");
            maxBufferMs = root.getInt("max_buffer_ms");
            playbackBufferMs = root.getInt("playback_buffer_ms");
            rebufferMs = root.getInt("rebuffer_ms");
            targetBufferBytes = root.getInt("target_buffer_bytes");
            if (minBufferMs < 0 || maxBufferMs < minBufferMs
                    || playbackBufferMs < 0 || rebufferMs < 0) {
                throw new JSONException("invalid buffer");
            }
        }
    }

    /**
     * Rejects null, text over limit, and any NUL, CR or LF character, throwing JSONException so
     * that a caller's JSON handling turns it into a null result.
     */
    private static String safe(String value, int limit) throws JSONException {
        if (value == null || value.length() > limit || value.indexOf('\0') >= 0
                || value.indexOf('\r') >= 0 || value.indexOf('\n') >= 0) {
            throw new JSONException("unsafe text");
        }
        return value;
    }
}
