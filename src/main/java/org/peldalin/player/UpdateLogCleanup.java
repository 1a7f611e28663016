/*
 * Deletes a fixed set of log and status files from the cache and files directories, plus drm.log
 * inside a ".emukodi" directory in the cache. The cache deletions run under an exclusive lock on a
 * lock file in the cache root. Each target must sit directly under its root and, when present, be
 * a regular file by lstat. Missing files are skipped, and any other problem throws IOException and
 * stops the remaining deletions.
 */
package org.peldalin.player;

import android.content.Context;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.system.StructStat;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

/** Erases PeldaLin-owned diagnostic logs once an update has been installed. */
final class UpdateLogCleanup {
    private static final String LOG_LOCK_NAME = ".peldalin.log.lock";
    private static final String[] CACHE_LOG_NAMES = {
        "peldalin.log",
        "peldalin.log.1",
        "peldalin.log.2",
        "hourly-refresh.log",
        "hourly-refresh.status.txt",
        "hourly-playlist-refresh.log",
        "hourly-playlist-refresh.status.txt"
    };
    private static final String[] FILES_LOG_NAMES = {"boot_receiver.log"};

    private UpdateLogCleanup() {}

    /**
     * lock() blocks until the exclusive lock is free, and force(true) flushes before it is
     * released. The files-directory log is deleted afterwards, outside the lock.
     */
    static void clear(Context context) throws IOException {
        File cacheRoot = context.getCacheDir().getCanonicalFile();
        File filesRoot = context.getFilesDir().getCanonicalFile();
        File lockFile = directChild(cacheRoot, LOG_LOCK_NAME);
        try (RandomAccessFile access = new RandomAccessFile(lockFile, "rw");
             FileChannel channel = access.getChannel();
             FileLock lock = channel.lock()) {
            for (String name : CACHE_LOG_NAMES) deleteRegularDirectChild(cacheRoot, name);
            deleteNestedRuntimeLog(cacheRoot);
            channel.force(true);
        }
        for (String name : FILES_LOG_NAMES) deleteRegularDirectChild(filesRoot, name);
    }

    /**
     * The child's canonical parent must equal the root, so names containing separators or ".." are
     * refused; the child itself may be a link, which deleteRegularFile checks.
     */
    private static File directChild(File root, String name) throws IOException {
        File child = new File(root, name);
        if (child.getParentFile() == null || !child.getParentFile().getCanonicalFile().equals(root)) {
            throw new IOException("unsafe diagnostic log path");
        }
        return child;
    }

    private static void deleteRegularDirectChild(File root, String name) throws IOException {
        deleteRegularFile(directChild(root, name));
    }

    /**
     * lstat does not follow links, so a link named ".emukodi" fails the directory test instead of
     * redirecting the deletion; an absent directory is skipped.
     */
    private static void deleteNestedRuntimeLog(File cacheRoot) throws IOException {
        File directory = directChild(cacheRoot, ".emukodi");
        if (!directory.exists()) return;
        StructStat info = lstat(directory);
        if (!OsConstants.S_ISDIR(info.st_mode)
            || directory.getCanonicalFile().getParentFile() == null
            || !directory.getCanonicalFile().getParentFile().equals(cacheRoot)) {
            throw new IOException("unsafe runtime diagnostics directory");
        }
        deleteRegularDirectChild(directory.getCanonicalFile(), "drm.log");
    }

    /**
     * ENOENT returns quietly because an absent log needs no deletion; a directory, link or other
     * non-regular entry throws instead of being removed.
     */
    private static void deleteRegularFile(File file) throws IOException {
        final StructStat info;
        try {
            info = Os.lstat(file.getAbsolutePath());
        } catch (ErrnoException exception) {
            if (exception.errno == OsConstants.ENOENT) return;
            throw new IOException("unable to inspect diagnostic log", exception);
        }
        if (!OsConstants.S_ISREG(info.st_mode)) {
            throw new IOException("diagnostic log is not a regular file");
        }
        if (!file.delete()) throw new IOException("unable to remove diagnostic log");
    }

    private static StructStat lstat(File file) throws IOException {
        try {
            return Os.lstat(file.getAbsolutePath());
        } catch (ErrnoException exception) {
            throw new IOException("unable to inspect diagnostic path", exception);
        }
    }
}
