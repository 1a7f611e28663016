package org.peldalin.player;

import android.app.Activity;
import android.system.ErrnoException;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Commands of the native channel browser for the Python side, in files/.player-state/
 * browser-command.json. There is one command file, so a cancel replaces the selection it cancels.
 * request_id tells two equal commands apart.
 */
final class PlayerStateStore {
    private static final String TAG = "m3uPlayerState";
    private static final String DIRECTORY = ".player-state";
    private static final String BROWSER_COMMAND = "browser-command.json";

    private PlayerStateStore() {
    }

    /** Returns true only once the command is in place under its final name. */
    static boolean writeBrowserChannelCommand(Activity activity, String generation, int index) {
        return index >= 0 && writeBrowserCommand(activity, generation, "select", index);
    }

    static boolean writeBrowserCancelCommand(Activity activity, String generation) {
        // -1 marks a cancel as carrying no channel index.
        return writeBrowserCommand(activity, generation, "cancel", -1);
    }

    /** The generation must be the menu's: 32 lowercase hex characters. */
    private static boolean writeBrowserCommand(Activity activity, String generation,
            String operation, int index) {
        if (activity == null || generation == null || !generation.matches("[0-9a-f]{32}")) {
            return false;
        }
        try {
            JSONObject root = new JSONObject();
            root.put("version", 1);
            root.put("generation", generation);
            root.put("operation", operation);
            root.put("index", index);
            root.put("request_id", UUID.randomUUID().toString());
            writeAtomic(new File(activity.getFilesDir(), DIRECTORY),
                    root.toString().getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException | JSONException | ErrnoException exception) {
            Log.w(TAG, "Unable to store browser command: " + exception.getClass().getSimpleName());
            return false;
        }
    }

    private static void writeAtomic(File directory, byte[] bytes) throws IOException, ErrnoException {
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("cannot create player state directory");
        }
        // The rename replaces the command in one step, so the Python side never reads a partial one.
        QuadPipStateStore.replaceAtomically(directory, BROWSER_COMMAND, ".browser-command-", bytes);
    }
}
