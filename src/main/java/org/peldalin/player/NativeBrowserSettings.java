/*
 * Chooses how the native browser is shown, using two small JSON files under files/.native-browser.
 * config.json may force the activity mode or the host-overlay mode. Otherwise AUTO picks the
 * overlay after an activity recreation or once host-destroyed.json records that the host was
 * destroyed. Reads are capped at MAX_BYTES, and any error falls back to AUTO or to "no marker".
 * The marker is written through a temp file and a rename.
 */
package org.peldalin.player;

import android.content.Context;
import android.system.Os;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/** Bounded reader/writer for explicit browser fallback state. */
final class NativeBrowserSettings {
    /**
     * The stored "mode" integers; configuredMode accepts only the range AUTO to HOST_OVERLAY.
     */
    static final int AUTO = 0;
    static final int ACTIVITY = 1;
    static final int HOST_OVERLAY = 2;

    private static final String TAG = "PeldaLin browser";
    private static final String DIRECTORY = ".native-browser";
    private static final String CONFIG = "config.json";
    private static final String MARKER = "host-destroyed.json";
    private static final int MAX_BYTES = 4096;

    private NativeBrowserSettings() {
    }

    static int configuredMode(Context context) {
        try {
            JSONObject value = readJson(new File(new File(context.getFilesDir(), DIRECTORY), CONFIG));
            // Without "version":1 the whole config is ignored. For example {"version":1,"mode":2}
            // yields HOST_OVERLAY, while {"version":1,"mode":5} or a missing version yields AUTO.
            if (value.optInt("version", 0) != 1) {
                return AUTO;
            }
            int mode = value.optInt("mode", AUTO);
            return mode >= AUTO && mode <= HOST_OVERLAY ? mode : AUTO;
        } catch (Exception ignored) {
            return AUTO;
        }
    }

    static boolean hasHostDestroyedMarker(Context context) {
        try {
            JSONObject value = readJson(new File(new File(context.getFilesDir(), DIRECTORY), MARKER));
            // Both the version and the exact reason string must match, so a file with the wrong
            // fields counts as no marker.
            return value.optInt("version", 0) == 1
                    && "host_destroyed_under_native_browser"
                            .equals(value.optString("reason", ""));
        } catch (Exception ignored) {
            return false;
        }
    }

    static void markHostDestroyed(Context context) {
        try {
            JSONObject value = new JSONObject();
            value.put("version", 1);
            value.put("reason", "host_destroyed_under_native_browser");
            value.put("recorded_at_epoch_ms", System.currentTimeMillis());
            writeAtomic(context, MARKER,
                    value.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception error) {
            Log.w(TAG, "Unable to persist native browser recovery marker");
        }
    }

    /**
     * An explicit ACTIVITY or HOST_OVERLAY setting wins over both the recreation flag and the
     * marker, which only matter under AUTO.
     */
    static boolean shouldUseHostOverlay(Context context, boolean activityRecreated) {
        int configured = configuredMode(context);
        if (configured == ACTIVITY) {
            return false;
        }
        if (configured == HOST_OVERLAY) {
            return true;
        }
        return activityRecreated || hasHostDestroyedMarker(context);
    }

    private static JSONObject readJson(File file) throws Exception {
        // The size is checked before reading and again while counting bytes, because the file may
        // grow between the two steps.
        if (!file.isFile() || file.length() > MAX_BYTES) {
            throw new IllegalArgumentException("missing or oversized native browser config");
        }
        try (FileInputStream input = new FileInputStream(file);
                ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[512];
            int total = 0;
            while (true) {
                int count = input.read(buffer);
                if (count == -1) {
                    break;
                }
                total += count;
                if (total > MAX_BYTES) {
                    throw new IllegalArgumentException("oversize");
                }
                output.write(buffer, 0, count);
            }
            return new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8));
        }
    }

    private static void writeAtomic(Context context, String name, byte[] value) throws Exception {
        File directory = new File(context.getFilesDir(), DIRECTORY);
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IllegalStateException("cannot create native browser directory");
        }
        // The temp file sits in the target directory, so the rename stays on one filesystem and
        // replaces the target in one step.
        File temporary = File.createTempFile(".marker-", ".tmp", directory);
        try {
            try (FileOutputStream output = new FileOutputStream(temporary)) {
                output.write(value);
                output.flush();
                output.getFD().sync();
            }
            Os.rename(temporary.getAbsolutePath(), new File(directory, name).getAbsolutePath());
        } finally {
            // After a successful rename the temp path no longer exists, so this only cleans up
            // when writing or renaming failed.
            if (temporary.exists() && !temporary.delete()) {
                Log.w(TAG, "Unable to remove native browser temporary file");
            }
        }
    }
}
