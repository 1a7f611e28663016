/*
 * On a fresh launch, prepare takes an exclusive lock on a file in the app's files directory, then
 * a second lock on a log lock file in the cache directory. If ServiceWebserver is listed as
 * running, it only fixes up the log files. Otherwise it moves old logs out of cache/.emukodi,
 * fixes them up, then deletes and recreates .emukodi with mode 0700. awaitReady takes the same
 * files-directory lock, so callers wait while a cleanup holds it. The helpers open paths with
 * O_NOFOLLOW, check file types with lstat or fstat before use, and fsync files and directories
 * after changes.
 */
package org.peldalin.player;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Bundle;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.system.StructStat;
import android.util.Log;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.security.MessageDigest;
import java.util.List;

public final class ColdLaunchRuntime {
    private static final String TAG = "E2KodiRuntime";
    private static final String LOCK_NAME = ".cold-launch-runtime.lock";
    private static final String LOG_LOCK_NAME = ".peldalin.log.lock";
    private static final String LEGACY_ARCHIVE_MARKER = ".legacy-";
    private static final String[] LOG_NAMES = {
        "peldalin.log",
        "peldalin.log.1",
        "peldalin.log.2",
    };

    private ColdLaunchRuntime() {}

    /**
     * Order matters: the service check, then the files-directory lock, then the log lock, then log
     * migration before the runtime directory is deleted, because the old logs live inside that
     * directory.
     */
    public static void prepare(Activity activity, Bundle savedInstanceState) {
        // Recreated activities and activities that are not the task root return without cleanup.
        if (savedInstanceState != null || !activity.isTaskRoot()) return;
        Context context = activity.getApplicationContext();
        // awaitReady also locks this file, so it waits while this block holds the lock.
        try (RandomAccessFile file = new RandomAccessFile(
                new File(context.getFilesDir(), LOCK_NAME), "rw");
             FileChannel channel = file.getChannel();
             FileLock ignored = channel.lock()) {
            // The service state is read once, under the lock, and picks the branch below.
            boolean serviceRunning = isServiceRunning(context);
            UpdateInstaller.requireInstalledUpdateCleanup(context);
            // The canonical path is used so the parent comparisons in ensureDirectChild and the
            // prefixes in deleteTree match resolved paths.
            File logDirectory = context.getCacheDir().getCanonicalFile();
            File logLockFile = new File(logDirectory, LOG_LOCK_NAME);
            ensureDirectChild(logDirectory, logLockFile);
            // Created if absent, forced to 0600, and rejected if it is a symlink or not a regular
            // file; the descriptor stays open until the finally block below.
            FileDescriptor logLockDescriptor = openPrivateRegular(
                logLockFile.getAbsolutePath(), true);
            try (FileOutputStream logLockStream = new FileOutputStream(logLockDescriptor);
                 FileChannel logLockChannel = logLockStream.getChannel()) {
                try (FileLock logLock = logLockChannel.lock()) {
                    if (serviceRunning) {
                        // The running web service still uses the runtime files; only fix up the logs.
                        ensureCanonicalLog(logDirectory);
                        Log.i(TAG, "Runtime cleanup deferred; web service remains active");
                    } else {
                        // Migration must run while .emukodi still exists, since deleteExactTree
                        // below removes everything left inside it.
                        migrateLegacyLogs(logDirectory);
                        ensureCanonicalLog(logDirectory);
                        File runtimeDirectory = new File(logDirectory, ".emukodi");
                        // Throws if .emukodi is not a direct child of the cache directory; a
                        // missing one is skipped.
                        deleteExactTree(logDirectory, runtimeDirectory);
                        // A false return from mkdir is accepted only if a directory now exists at
                        // that path.
                        if (!runtimeDirectory.mkdir() && !runtimeDirectory.isDirectory()) {
                            throw new IllegalStateException("Unable to recreate .emukodi");
                        }
                        // Sets exactly 0700, whatever the umask applied to mkdir.
                        Os.chmod(runtimeDirectory.getAbsolutePath(), 0700);
                    }
                    logLockChannel.force(true);
                }
            } finally {
                // A stream built on a bare descriptor doesn't own it, so it is closed here.
                Os.close(logLockDescriptor);
            }
            channel.force(true);
            Log.i(TAG, "Cold-launch runtime cleanup completed");
        } catch (Exception error) {
            // Runs after try-with-resources has released both locks; checked and runtime failures
            // reach the caller as one unchecked type.
            throw new IllegalStateException("Cold-launch runtime cleanup failed", error);
        }
    }

    /**
     * Acquires and at once releases the cleanup lock, so it returns only when no other lock on
     * that file is held.
     */
    public static void awaitReady(Context context) {
        File lockFile = new File(context.getFilesDir(), LOCK_NAME);
        // Blocks until any cold-launch cleanup holding the lock has finished.
        try (RandomAccessFile file = new RandomAccessFile(lockFile, "rw");
             FileChannel channel = file.getChannel();
             FileLock ignored = channel.lock()) {
            channel.force(true);
        } catch (Exception error) {
            throw new IllegalStateException("Runtime cleanup lock unavailable", error);
        }
    }

    /**
     * A null ActivityManager or a null service list counts as not running; otherwise the class
     * name of each running service is compared with ServiceWebserver.
     */
    private static boolean isServiceRunning(Context context) {
        String serviceName = ServiceWebserver.class.getName();
        ActivityManager manager =
            (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> services =
            manager == null ? null : manager.getRunningServices(Integer.MAX_VALUE);
        if (services == null) return false;
        for (ActivityManager.RunningServiceInfo service : services) {
            if (serviceName.equals(service.service.getClassName())) return true;
        }
        return false;
    }

    /**
     * Moves peldalin.log, .1 and .2 out of cache/.emukodi into the cache directory. lstat keeps a
     * symlinked .emukodi from being followed, and a missing one means there is nothing to do.
     */
    private static void migrateLegacyLogs(File logDirectory) throws Exception {
        File directory = new File(logDirectory, ".emukodi");
        StructStat directoryStat = lstatIfPresent(directory.getAbsolutePath());
        if (directoryStat == null) return;
        // A .emukodi that is a symlink or a regular file aborts the whole prepare call instead of
        // being skipped.
        if (!isMode(directoryStat, OsConstants.S_IFDIR)) {
            throw new IllegalStateException("Legacy log directory is unsafe");
        }
        File legacyLockFile = new File(directory, LOG_LOCK_NAME);
        StructStat legacyLockStat = lstatIfPresent(legacyLockFile.getAbsolutePath());
        // A missing legacy lock is fine, but one that exists must be a regular file.
        if (legacyLockStat != null && !isMode(legacyLockStat, OsConstants.S_IFREG)) {
            throw new IllegalStateException("Legacy log lock is unsafe");
        }
        // Validate every entry before moving anything.
        StructStat[] legacyLogStats = new StructStat[LOG_NAMES.length];
        StructStat[] canonicalLogStats = new StructStat[LOG_NAMES.length];
        for (int index = 0; index < LOG_NAMES.length; index++) {
            File legacyLog = new File(directory, LOG_NAMES[index]);
            File canonicalLog = new File(logDirectory, LOG_NAMES[index]);
            legacyLogStats[index] = lstatIfPresent(legacyLog.getAbsolutePath());
            if (legacyLogStats[index] == null) continue;
            // A symlinked or special legacy log aborts here, before the second loop moves
            // anything.
            requireRegularFile(legacyLog.getAbsolutePath(), "Legacy log is unsafe");
            canonicalLogStats[index] = lstatIfPresent(canonicalLog.getAbsolutePath());
            if (canonicalLogStats[index] != null) {
                requireRegularFile(
                    canonicalLog.getAbsolutePath(), "Canonical log is unsafe");
            }
        }
        // For each name there are three cases: a missing legacy log is skipped; if a canonical
        // copy exists, the legacy log is archived when it differs and then removed; otherwise it
        // is renamed into place.
        for (int index = 0; index < LOG_NAMES.length; index++) {
            String name = LOG_NAMES[index];
            File legacyLog = new File(directory, name);
            File canonicalLog = new File(logDirectory, name);
            StructStat legacyStat = legacyLogStats[index];
            if (legacyStat == null) continue;
            StructStat canonicalStat = canonicalLogStats[index];
            if (canonicalStat != null) {
                // Keep differing legacy content under a hash-named archive before removing it.
                if (!sameFile(legacyStat, canonicalStat)) {
                    // An empty legacy file is only removed. Example: a 10-byte legacy
                    // peldalin.log.1 and a 12-byte canonical one differ in size, so the legacy
                    // copy is archived as peldalin.log.1.legacy- followed by its SHA-256 in hex.
                    if (legacyStat.st_size > 0L && !filesEqual(legacyLog, canonicalLog)) {
                        archiveLegacyLog(logDirectory, legacyLog, name);
                    }
                }
                Os.remove(legacyLog.getAbsolutePath());
                continue;
            }
            // A rename inside the cache directory tree; the canonical name was checked to be
            // absent in the first loop.
            Os.rename(legacyLog.getAbsolutePath(), canonicalLog.getAbsolutePath());
            // Forces 0600 on the moved file and fsyncs it.
            setPrivateRegularFile(canonicalLog.getAbsolutePath());
        }
        if (legacyLockStat != null) Os.remove(legacyLockFile.getAbsolutePath());
        // Both directories are fsynced so the renames and removals are persisted.
        fsyncDirectory(logDirectory);
        fsyncDirectory(directory);
    }

    /**
     * Writes a copy of legacyLog to a name made from the log name, the legacy marker and the
     * 64-character SHA-256 hex of its content. O_EXCL keeps an existing archive from being
     * overwritten.
     */
    private static void archiveLegacyLog(File logDirectory, File legacyLog, String name)
            throws Exception {
        String hash = sha256(legacyLog);
        File archive = new File(logDirectory, name + LEGACY_ARCHIVE_MARKER + hash);
        ensureDirectChild(logDirectory, archive);
        FileDescriptor output;
        try {
            output = Os.open(
                archive.getAbsolutePath(),
                OsConstants.O_WRONLY | OsConstants.O_CREAT | OsConstants.O_EXCL
                    | OsConstants.O_CLOEXEC | OsConstants.O_NOFOLLOW,
                0600);
        } catch (ErrnoException error) {
            // Only an existing archive is handled here; any other open error propagates.
            if (error.errno != OsConstants.EEXIST) throw error;
            requireRegularFile(archive.getAbsolutePath(), "Legacy log archive is unsafe");
            // An archive with this name but different bytes is treated as a conflict and aborts
            // the migration.
            if (!filesEqual(legacyLog, archive)) {
                throw new IllegalStateException("Log migration archive conflict: " + name);
            }
            setPrivateRegularFile(archive.getAbsolutePath());
            return;
        }
        try {
            // Sets exactly 0600, since the mode passed to open is narrowed by the umask.
            Os.fchmod(output, 0600);
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            FileDescriptor input = openRegularRead(
                legacyLog.getAbsolutePath(), "Legacy log is unsafe");
            try {
                byte[] buffer = new byte[65536];
                int count;
                // Os.read returns 0 at end of file; each chunk is hashed and copied in the same
                // pass.
                while ((count = Os.read(input, buffer, 0, buffer.length)) != 0) {
                    digest.update(buffer, 0, count);
                    int written = 0;
                    // Os.write can write fewer bytes than asked for, so it loops until the whole
                    // chunk is written.
                    while (written < count) {
                        int result = Os.write(output, buffer, written, count - written);
                        if (result <= 0) {
                            throw new IllegalStateException("Unable to archive legacy log");
                        }
                        written += result;
                    }
                }
            } finally {
                Os.close(input);
            }
            Os.fsync(output);
            // The hash is computed again during the copy and compared with the one in the archive
            // name, so a log that changed after sha256 was run is caught.
            if (!toHex(digest.digest()).equals(hash)) {
                throw new IllegalStateException("Legacy log changed during migration: " + name);
            }
        } catch (Throwable error) {
            Os.close(output);
            try {
                Os.remove(archive.getAbsolutePath());
            } catch (ErrnoException cleanupError) {
                if (cleanupError.errno != OsConstants.ENOENT) throw cleanupError;
            }
            throw error;
        }
        // Reached only on success; the failure path closes the descriptor in the catch block.
        Os.close(output);
    }

    /**
     * A difference in lstat size returns false without reading. Otherwise both files are read in
     * 64 KiB chunks and compared byte by byte.
     */
    private static boolean filesEqual(File left, File right) throws Exception {
        StructStat leftStat = Os.lstat(left.getAbsolutePath());
        StructStat rightStat = Os.lstat(right.getAbsolutePath());
        if (leftStat.st_size != rightStat.st_size) return false;
        FileDescriptor leftFd = openRegularRead(left.getAbsolutePath(), "Legacy log is unsafe");
        try {
            FileDescriptor rightFd = openRegularRead(
                right.getAbsolutePath(), "Log history is unsafe");
            try {
                byte[] leftBuffer = new byte[65536];
                byte[] rightBuffer = new byte[65536];
                while (true) {
                    int leftCount = Os.read(leftFd, leftBuffer, 0, leftBuffer.length);
                    int rightCount = Os.read(rightFd, rightBuffer, 0, rightBuffer.length);
                    if (leftCount != rightCount) return false;
                    // Both reads reaching end of file together, with every earlier chunk equal,
                    // means the contents match.
                    if (leftCount == 0) return true;
                    for (int index = 0; index < leftCount; index++) {
                        if (leftBuffer[index] != rightBuffer[index]) return false;
                    }
                }
            } finally {
                Os.close(rightFd);
            }
        } finally {
            Os.close(leftFd);
        }
    }

    /**
     * Both hashing loops here use a 64 KiB buffer and stop when Os.read returns 0.
     */
    private static String sha256(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        FileDescriptor input = openRegularRead(file.getAbsolutePath(), "Legacy log is unsafe");
        try {
            byte[] buffer = new byte[65536];
            int count;
            while ((count = Os.read(input, buffer, 0, buffer.length)) != 0) {
                digest.update(buffer, 0, count);
            }
        } finally {
            Os.close(input);
        }
        return toHex(digest.digest());
    }

    private static String toHex(byte[] bytes) {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        // Masking maps each byte to 0..255 and prints it as two lowercase hex digits, so -1
        // becomes "ff" and a 32-byte digest becomes 64 characters.
        for (byte value : bytes) builder.append(String.format("%02x", value & 0xff));
        return builder.toString();
    }

    /**
     * O_NOFOLLOW makes open fail on a symlink, and fstat checks the descriptor actually opened. On
     * success the caller owns and must close the returned descriptor; on failure it is closed
     * here.
     */
    private static FileDescriptor openRegularRead(String path, String failure) throws Exception {
        FileDescriptor fd = Os.open(
            path,
            OsConstants.O_RDONLY | OsConstants.O_CLOEXEC | OsConstants.O_NOFOLLOW,
            0);
        try {
            if (!isMode(Os.fstat(fd), OsConstants.S_IFREG)) {
                throw new IllegalStateException(failure);
            }
            return fd;
        } catch (Exception error) {
            Os.close(fd);
            throw error;
        }
    }

    /**
     * Existing logs are forced to 0600. peldalin.log is created if absent, and the directory fsync
     * persists that creation.
     */
    private static void ensureCanonicalLog(File logDirectory) throws Exception {
        for (String name : LOG_NAMES) {
            File log = new File(logDirectory, name);
            if (lstatIfPresent(log.getAbsolutePath()) != null) {
                setPrivateRegularFile(log.getAbsolutePath());
            }
        }
        // O_CREAT without O_TRUNC or O_EXCL, so an existing peldalin.log is reopened with its
        // content kept.
        FileDescriptor active = openPrivateRegular(
            new File(logDirectory, LOG_NAMES[0]).getAbsolutePath(), true);
        try {
            Os.fsync(active);
        } finally {
            Os.close(active);
        }
        fsyncDirectory(logDirectory);
    }

    /**
     * The 0600 passed to open applies only when a file is created, so fchmod afterwards also
     * forces 0600 on an existing file. Without create, a missing path throws ErrnoException.
     */
    private static FileDescriptor openPrivateRegular(String path, boolean create)
            throws Exception {
        int flags = OsConstants.O_RDWR | OsConstants.O_CLOEXEC | OsConstants.O_NOFOLLOW;
        if (create) flags |= OsConstants.O_CREAT;
        FileDescriptor fd = Os.open(path, flags, 0600);
        try {
            if (!isMode(Os.fstat(fd), OsConstants.S_IFREG)) {
                throw new IllegalStateException("Log path is unsafe");
            }
            Os.fchmod(fd, 0600);
            return fd;
        } catch (Exception error) {
            Os.close(fd);
            throw error;
        }
    }

    /**
     * Forces 0600 on an existing regular file and fsyncs it so the mode change is persisted.
     */
    private static void setPrivateRegularFile(String path) throws Exception {
        FileDescriptor fd = openPrivateRegular(path, false);
        try {
            Os.fsync(fd);
        } finally {
            Os.close(fd);
        }
    }

    /**
     * Returns null only for ENOENT; other errors, such as EACCES, propagate.
     */
    private static StructStat lstatIfPresent(String path) throws Exception {
        try {
            return Os.lstat(path);
        } catch (ErrnoException error) {
            if (error.errno == OsConstants.ENOENT) return null;
            throw error;
        }
    }

    private static void requireRegularFile(String path, String failure) throws Exception {
        if (!isMode(Os.lstat(path), OsConstants.S_IFREG)) {
            throw new IllegalStateException(failure);
        }
    }

    /**
     * Compares only the file-type bits, so the permission bits in st_mode do not affect the
     * result.
     */
    private static boolean isMode(StructStat stat, int mode) {
        return (stat.st_mode & OsConstants.S_IFMT) == mode;
    }

    /**
     * The same device and inode means the two stats describe one file, such as two hard links.
     */
    private static boolean sameFile(StructStat left, StructStat right) {
        return left.st_dev == right.st_dev && left.st_ino == right.st_ino;
    }

    /**
     * Fsyncing the directory descriptor persists the entries created, renamed or removed in it.
     */
    private static void fsyncDirectory(File directory) throws Exception {
        FileDescriptor fd = Os.open(
            directory.getAbsolutePath(),
            OsConstants.O_RDONLY | OsConstants.O_CLOEXEC | OsConstants.O_NOFOLLOW,
            0);
        try {
            if (!isMode(Os.fstat(fd), OsConstants.S_IFDIR)) {
                throw new IllegalStateException("Log directory is unsafe");
            }
            Os.fsync(fd);
        } finally {
            Os.close(fd);
        }
    }

    private static void deleteExactTree(File root, File target) throws Exception {
        ensureDirectChild(root, target);
        // exists() follows symlinks and is false for a dangling one, so the isSymlink check still
        // lets such a link be deleted.
        if (!target.exists() && !isSymlink(target)) return;
        deleteTree(target, target.getAbsoluteFile());
    }

    private static void deleteTree(File entry, File expectedRoot) throws Exception {
        // The trailing separator keeps a sibling such as .emukodi2 from matching the .emukodi
        // prefix.
        String expectedPrefix = expectedRoot.getAbsolutePath() + File.separator;
        String absolute = entry.getAbsolutePath();
        if (!absolute.equals(expectedRoot.getAbsolutePath())
                && !absolute.startsWith(expectedPrefix)) {
            throw new IllegalStateException("Runtime cleanup escaped exact directory");
        }
        // Symlinks are removed themselves, never followed.
        if (!isSymlink(entry) && entry.isDirectory()) {
            // listFiles returns null on an I/O error, which aborts the cleanup instead of leaving
            // a partly deleted tree unreported.
            File[] children = entry.listFiles();
            if (children == null) {
                throw new IllegalStateException("Unable to list runtime directory");
            }
            for (File child : children) deleteTree(child, expectedRoot);
        }
        // Children are deleted first, so a directory is empty by the time it is deleted here.
        if (!entry.delete()) {
            throw new IllegalStateException("Unable to delete runtime entry");
        }
    }

    // An entry is a symlink when resolving it under its canonical parent leads elsewhere.
    private static boolean isSymlink(File entry) throws Exception {
        File parent = entry.getParentFile();
        File parentCanonical = parent == null ? null : parent.getCanonicalFile();
        // Only the parent is resolved first, so a symlink at the entry itself changes the result.
        // Example: cache/.emukodi linking elsewhere resolves to the link target, which differs
        // from its absolute path, so the result is true.
        File canonical =
            (parentCanonical == null ? entry.getCanonicalFile()
                : new File(parentCanonical, entry.getName()).getCanonicalFile());
        return !canonical.equals(entry.getAbsoluteFile());
    }

    /**
     * Only the child's parent is canonicalized, so cache/.emukodi passes and cache/sub/x fails; a
     * child that is itself a symlink still passes and is handled by the callers.
     */
    private static void ensureDirectChild(File root, File child) throws Exception {
        File canonicalRoot = root.getCanonicalFile();
        File parent = child.getAbsoluteFile().getParentFile();
        if (parent == null || !canonicalRoot.equals(parent.getCanonicalFile())) {
            throw new IllegalStateException("Unsafe runtime cleanup target");
        }
    }
}
