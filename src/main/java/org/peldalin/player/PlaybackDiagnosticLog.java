package org.peldalin.player;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;

/** Bounded, lock-protected local diagnostics log for playback. */
final class PlaybackDiagnosticLog {

    private static final String TAG = "m3uStreamPlayer";
    private static final long MAX_LOG_BYTES = 4L * 1024L * 1024L;

    private PlaybackDiagnosticLog() {}

    // Serialized in the process: a second FileChannel.lock on the same file here would throw.
    static synchronized void append(Context context, String message) {
        File directory = context.getCacheDir();
        // The lock is held on a separate file that rotation never renames, so it stays locked
        // while peldalin.log is moved.
        File lockFile = new File(directory, ".peldalin.log.lock");
        File log = new File(directory, "peldalin.log");
        try {
            File canonicalDirectory = directory.getCanonicalFile();
            // Reject a replaced or symlinked lock or log before opening either exact name. The
            // directory itself may be reached through a symlink, as the data path is on devices.
            if (!lockFile.getCanonicalFile().equals(
                            new File(canonicalDirectory, ".peldalin.log.lock"))
                    || !log.getCanonicalFile().equals(
                            new File(canonicalDirectory, "peldalin.log"))
                    || (log.exists() && !log.isFile())) {
                throw new IllegalStateException("unsafe diagnostic log");
            }
            try (RandomAccessFile file = new RandomAccessFile(lockFile, "rw")) {
                try (FileChannel channel = file.getChannel();
                        FileLock ignored = channel.lock()) {
                    rotateIfNeeded(canonicalDirectory, log);
                    try (FileOutputStream stream = new FileOutputStream(log, true)) {
                        stream.write((System.currentTimeMillis() + " " + message + "\n")
                                .getBytes(StandardCharsets.UTF_8));
                        stream.flush();
                        // Each line is fsynced before the lock is released.
                        stream.getFD().sync();
                    }
                }
            }
        } catch (IOException | SecurityException | IllegalStateException error) {
            // Only the exception's simple class name is logged, never its message.
            Log.w(TAG, "E_PLAYBACK_LOG type=" + error.getClass().getSimpleName());
        }
    }

    /**
     * responseBytes must be non-null, because its length is read before append is entered.
     */
    static void appendTunerResponse(
            Context context,
            String correlationId,
            byte[] responseBytes) {
        append(context, "tuner_response correlation="
                + PlaybackDiagnosticFormatter.redact(correlationId)
                + " code=E_TUNER length_bytes=" + responseBytes.length
                + " encoding=hex response_hex="
                + TunerResponseRetryPolicy.fullHex(responseBytes));
    }

    /**
     * The size is checked before writing, so the current file may exceed 4 MiB by one message.
     * History keeps at most peldalin.log.1 and peldalin.log.2.
     */
    private static void rotateIfNeeded(File directory, File log) throws IOException {
        if (!log.exists() || log.length() < MAX_LOG_BYTES) {
            return;
        }
        File oldest = safeSibling(directory, "peldalin.log.2");
        File newest = safeSibling(directory, "peldalin.log.1");
        // Delete .2 first, because File.renameTo can fail when the target exists.
        if (oldest.exists() && !oldest.delete()) {
            throw new IOException("cannot remove oldest diagnostic log");
        }
        if (newest.exists() && !newest.renameTo(oldest)) {
            throw new IOException("cannot rotate diagnostic history");
        }
        if (!log.renameTo(newest)) {
            throw new IOException("cannot rotate diagnostic log");
        }
    }

    private static File safeSibling(File directory, String name)
            throws IOException {
        File candidate = new File(directory, name);
        // The directory is canonical here, so a symlinked or redirected sibling has a canonical
        // form that differs from the candidate.
        if (!candidate.getCanonicalFile().equals(candidate)
                || (candidate.exists() && !candidate.isFile())) {
            throw new IOException("unsafe diagnostic history");
        }
        return candidate;
    }
}
