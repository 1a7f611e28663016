package org.peldalin.player;

import android.content.Context;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.system.StructStat;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Installs the app's bundled Python payload (assets/private.zip) into files/app, the Python home
 * that ServiceWebserver names, whenever the installed copy is not R.string.private_version.
 */
final class PrivatePayloadInstaller {
    private static final String TAG = "PeldaLin payload";
    private static final String ASSET = "private.zip";
    private static final String DIRECTORY = "app";
    private static final String VERSION_FILE = ".private_version";

    private PrivatePayloadInstaller() {}

    /**
     * Synchronized because the activity and the server worker may call it at once: the second
     * caller waits and then finds the payload current. A current payload costs one small read.
     */
    static synchronized void ensureCurrent(Context context) {
        Context applicationContext = context.getApplicationContext();
        String version = applicationContext.getString(R.string.private_version);
        File files = applicationContext.getFilesDir();
        File target = new File(files, DIRECTORY);
        if (version.equals(readVersion(new File(target, VERSION_FILE)))) return;
        File staging = new File(files, DIRECTORY + ".new");
        try {
            deleteTree(staging);
            extract(applicationContext, staging);
            // The version is written last inside the staged tree, so files/app carries it only
            // once complete; an install cut short leaves no version and runs again.
            try (FileOutputStream output = new FileOutputStream(new File(staging, VERSION_FILE))) {
                output.write(version.getBytes(StandardCharsets.UTF_8));
                output.getFD().sync();
            }
            deleteTree(target);
            Os.rename(staging.getAbsolutePath(), target.getAbsolutePath());
            Log.i(TAG, "Private payload installed; version=" + version);
        } catch (Exception error) {
            throw new IllegalStateException("Private payload install failed", error);
        }
    }

    /** A missing or unreadable version file reads as null, which never matches. */
    private static String readVersion(File file) {
        byte[] buffer = new byte[256];
        try (FileInputStream input = new FileInputStream(file)) {
            int count = input.read(buffer);
            return count < 0 ? "" : new String(buffer, 0, count, StandardCharsets.UTF_8);
        } catch (Exception missing) {
            return null;
        }
    }

    private static void extract(Context context, File directory) throws Exception {
        String root = directory.getCanonicalPath() + File.separator;
        if (!directory.mkdirs()) throw new IllegalStateException("Unable to create payload directory");
        try (InputStream asset = context.getAssets().open(ASSET);
             ZipInputStream zip = new ZipInputStream(asset)) {
            byte[] buffer = new byte[65536];
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                File output = new File(directory, entry.getName());
                // An entry naming a path outside the payload directory, such as "../x", is refused.
                if (!output.getCanonicalPath().startsWith(root)) {
                    throw new IllegalStateException("Unsafe payload entry");
                }
                File parent = entry.isDirectory() ? output : output.getParentFile();
                if (!parent.isDirectory() && !parent.mkdirs()) {
                    throw new IllegalStateException("Unable to create payload directory");
                }
                if (entry.isDirectory()) continue;
                try (FileOutputStream stream = new FileOutputStream(output)) {
                    for (int count; (count = zip.read(buffer)) > 0; ) stream.write(buffer, 0, count);
                }
            }
        }
    }

    /** lstat keeps a symlink from being followed: it is removed itself, never its target. */
    private static void deleteTree(File entry) throws Exception {
        StructStat stat;
        try {
            stat = Os.lstat(entry.getAbsolutePath());
        } catch (ErrnoException error) {
            if (error.errno == OsConstants.ENOENT) return;
            throw error;
        }
        if (OsConstants.S_ISDIR(stat.st_mode)) {
            File[] children = entry.listFiles();
            if (children == null) throw new IllegalStateException("Unable to list payload directory");
            for (File child : children) deleteTree(child);
        }
        Os.remove(entry.getAbsolutePath());
    }
}
