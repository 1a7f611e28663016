/*
 * Appends JSON-lines diagnostic events to a lifecycle log under the app's files directory and, at
 * trace level, writes raw payloads to numbered blob files that the event names. Most calls queue
 * work on a single daemon thread with a 512-slot queue that silently drops tasks when full, so
 * queued writes run in order and never block callers; clean stops and crash events instead write
 * on the caller's thread with fsync. The level comes from .diagnostics/config.json, cached in a
 * volatile LevelState and reparsed only when the file's path, modification time or length changes.
 * OFF, ON and TRACE gate record, trace and recordTrace differently. Every event carries process
 * and session ids generated once per process.
 */
package org.peldalin.player;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import androidx.annotation.RequiresApi;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class DiagnosticsJournal {
    /**
     * Size of lifecycle.jsonl above which a write triggers compaction.
     */
    private static final long JAVA_LIMIT = 2L * 1024 * 1024;
    /**
     * Largest single blob file; a 20 MiB payload becomes parts 0000, 0001 and 0002 of 8, 8 and 4
     * MiB.
     */
    private static final int MAX_BLOB_PART = 8 * 1024 * 1024;
    /**
     * Total blob size kept after a trace write while usable space is at least 256 MiB; below that
     * the limit falls to one part's size.
     */
    private static final long ACTIVE_BLOB_LIMIT = 32L * 1024 * 1024;
    /**
     * One thread plus a 512-slot queue; DiscardPolicy drops tasks once the queue is full, so
     * bursts lose events instead of blocking the caller.
     */
    private static final ThreadPoolExecutor WRITER = new ThreadPoolExecutor(
            1,
            1,
            30,
            TimeUnit.SECONDS,
            new ArrayBlockingQueue<>(512),
            runnable -> {
                Thread thread = new Thread(runnable, "diagnostics-java");
                // Daemon, so pending diagnostics never keep the process alive.
                thread.setDaemon(true);
                return thread;
            },
            new ThreadPoolExecutor.DiscardPolicy()
    );
    /**
     * Ensures repeated initialize calls queue process_start and the exit reason only once.
     */
    private static final AtomicBoolean PROCESS_STARTED = new AtomicBoolean();
    /**
     * Starts with an empty path that no real config file matches, so the first readLevel always
     * parses the file.
     */
    private static volatile LevelState levelState = LevelState.off();
    /**
     * Default handler found at install time, called after the crash event is written.
     */
    private static volatile Thread.UncaughtExceptionHandler previousHandler;
    /**
     * Dashes are removed, leaving a 32-character hex id stamped on every event.
     */
    private static final String PROCESS_ID = UUID.randomUUID().toString().replace("-", "");
    private static final String SESSION_ID = UUID.randomUUID().toString().replace("-", "");
    private DiagnosticsJournal() {}

    static void initialize(Context context) {
        Context applicationContext = context.getApplicationContext();
        // Both tasks run on the writer thread, so start-up never waits on file I/O.
        if (PROCESS_STARTED.compareAndSet(false, true)) {
            WRITER.execute(() -> {
                write(applicationContext, event("process_start", true, null));
                writeExitReason(applicationContext);
            });
        }
        // Called each time; installCrashHandler itself returns early once a previous handler is
        // recorded.
        installCrashHandler(applicationContext);
    }

    static void cleanStop(Context context) {
        // Written on the caller's thread with fsync, bypassing the queue and the level check, so
        // it lands even at OFF.
        write(context.getApplicationContext(), event("clean_stop", true, null), true);
    }

    static void record(Context context, String eventType, JSONObject fields) {
        record(context, eventType, fields, false);
    }

    static void record(Context context, String eventType, JSONObject fields, boolean critical) {
        Context applicationContext = context.getApplicationContext();
        WRITER.execute(() -> {
            // Non-critical events are dropped at OFF or when usable space is below 64 MiB;
            // critical ones are always attempted. The level is checked when the task runs, not
            // when it is queued.
            if (!critical && ("OFF".equals(readLevel(applicationContext))
                    || applicationContext.getFilesDir().getUsableSpace() < 64L * 1024 * 1024)) {
                return;
            }
            write(applicationContext, event(eventType, critical, fields));
        });
    }

    static void trace(Context context, String eventType, JSONObject fields) {
        // A null fields object becomes "{}", so the blob holds the fields' JSON text.
        byte[] payload = (fields == null ? new JSONObject() : fields)
                .toString()
                .getBytes(StandardCharsets.UTF_8);
        trace(context, eventType, fields, payload);
    }

    static void trace(Context context, String eventType, JSONObject fields, byte[] payload) {
        Context applicationContext = context.getApplicationContext();
        // Copied on the caller's thread so later changes to the caller's array don't alter what
        // the queued task writes.
        byte[] payloadCopy = payload == null ? new byte[0] : payload.clone();
        WRITER.execute(() -> {
            // Unlike recordTrace, trace writes nothing at ON; only TRACE produces both the event
            // and its blob.
            if (!"TRACE".equals(readLevel(applicationContext))) {
                return;
            }
            JSONObject event = event(eventType, false, fields);
            putTraceParts(event, writeTraceBlob(applicationContext, event.optString("event_id"), payloadCopy));
            write(applicationContext, event);
        });
    }

    static boolean isTraceEffective(Context context) {
        return "TRACE".equals(readLevel(context.getApplicationContext()));
    }

    static long traceExpiresAtMillis(Context context) {
        // Returns 0 unless TRACE is in effect; otherwise the cached expiry, which is also 0 when
        // the config has no expires_at.
        if (!isTraceEffective(context)) return 0L;
        return levelState.expiresAtMillis;
    }

    static void recordTrace(Context context, String eventType, JSONObject fields, byte[] payload) {
        Context applicationContext = context.getApplicationContext();
        byte[] payloadCopy = payload == null ? new byte[0] : payload.clone();
        WRITER.execute(() -> {
            String level = readLevel(applicationContext);
            // At ON the event is logged without a payload; at TRACE it also gets blob parts.
            if ("OFF".equals(level)) return;
            JSONObject event = event(eventType, false, fields);
            if ("TRACE".equals(level)) {
                putTraceParts(event, writeTraceBlob(applicationContext, event.optString("event_id"), payloadCopy));
            }
            write(applicationContext, event);
        });
    }

    /**
     * Builds the common envelope around the caller's fields; if any put fails, an empty object is
     * returned instead.
     */
    private static JSONObject event(String eventType, boolean critical, JSONObject fields) {
        JSONObject event = new JSONObject();
        try {
            event.put("event_id", UUID.randomUUID().toString().replace("-", ""));
            event.put("timestamp_ms", System.currentTimeMillis());
            event.put("writer", "java");
            event.put("process_id", PROCESS_ID);
            event.put("session_id", SESSION_ID);
            event.put("pid", android.os.Process.myPid());
            event.put("event_type", eventType);
            event.put("critical", critical);
            event.put("fields", fields == null ? new JSONObject() : fields);
        } catch (Exception ignored) {
            return new JSONObject();
        }
        return event;
    }

    private static void installCrashHandler(Context context) {
        // Unlocked fast check, then a recheck under the class lock so concurrent callers install
        // the handler once.
        if (previousHandler != null) return;
        synchronized (DiagnosticsJournal.class) {
            if (previousHandler != null) return;
            previousHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
                JSONObject fields = new JSONObject();
                try {
                    fields.put("thread", thread.getName());
                    fields.put("type", throwable.getClass().getName());
                } catch (Exception ignored) {
                }
                JSONObject event = event(
                        throwable instanceof OutOfMemoryError ? "oom" : "crash",
                        true,
                        fields
                );
                // The stack trace is stored only at TRACE, as a blob; otherwise the event keeps
                // just the thread name and exception class.
                if ("TRACE".equals(readLevel(context))) {
                    putTraceParts(event, writeTraceBlob(
                            context,
                            event.optString("event_id"),
                            Log.getStackTraceString(throwable).getBytes(StandardCharsets.UTF_8)
                    ));
                }
                // Written directly with fsync on the crashing thread, since a queued task might
                // never run before the process dies.
                write(context, event, true);
                // Chains to the earlier handler so the platform's usual crash handling still
                // follows.
                if (previousHandler != null) {
                    previousHandler.uncaughtException(thread, throwable);
                }
            });
        }
    }

    private static String readLevel(Context context) {
        File config = new File(new File(context.getFilesDir(), ".diagnostics"), "config.json");
        long now = System.currentTimeMillis();
        LevelState cached = levelState;
        // A missing file yields -1 for both stamps, which matches a state built from a missing
        // file, so absence isn't reparsed on every call.
        long modified = config.isFile() ? config.lastModified() : -1L;
        long length = config.isFile() ? config.length() : -1L;
        // Lock-free fast path; on a mismatch the check repeats under the lock so only one thread
        // reparses a changed file.
        if (cached.matches(config, modified, length)) return cached.effectiveLevel(now);
        synchronized (DiagnosticsJournal.class) {
            cached = levelState;
            if (cached.matches(config, modified, length)) return cached.effectiveLevel(now);
            levelState = readLevelState(config);
            return levelState.effectiveLevel(now);
        }
    }

    private static LevelState readLevelState(File config) {
        try {
            // An absent file or one over 4096 bytes means OFF.
            if (!config.isFile() || config.length() > 4096) return LevelState.forFile(config, "OFF", 0L);
            JSONObject root = new JSONObject(new String(readBounded(config, 4096), StandardCharsets.UTF_8));
            String level = root.optString("level", "OFF");
            // Only version 2 is accepted; a missing or other version forces OFF.
            if (root.optInt("version", 0) != 2) level = "OFF";
            if (!"ON".equals(level) && !"TRACE".equals(level)) level = "OFF";
            // expires_at is in seconds and scaled to milliseconds, so 90 becomes 90000; OFF or a
            // missing or null value gives 0, meaning no expiry.
            long expiresAt = ("OFF".equals(level) || !root.has("expires_at") || root.isNull("expires_at"))
                    ? 0L
                    : root.optLong("expires_at", 0L) * 1000L;
            return LevelState.forFile(config, level, expiresAt);
        } catch (Exception ignored) {
            return LevelState.forFile(config, "OFF", 0L);
        }
    }

    private static void writeExitReason(Context context) {
        // getHistoricalProcessExitReasons exists only from API 30; the nested class keeps those
        // references away from older devices.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return;
        Api30ExitReason.write(context);
    }

    @RequiresApi(Build.VERSION_CODES.R)
    private static final class Api30ExitReason {
        static void write(Context context) {
            try {
                ActivityManager activityManager =
                        (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                List<ApplicationExitInfo> reasons = activityManager == null
                        ? null
                        : activityManager.getHistoricalProcessExitReasons(context.getPackageName(), 0, 1);
                if (reasons == null || reasons.isEmpty()) return;
                ApplicationExitInfo reason = reasons.get(0);
                JSONObject fields = new JSONObject();
                fields.put("reason", reason.getReason());
                fields.put("status", reason.getStatus());
                fields.put("importance", reason.getImportance());
                fields.put("timestamp_ms", reason.getTimestamp());
                // Critical and fsynced, so the exit reason survives even if this process dies soon
                // after.
                DiagnosticsJournal.write(context, event("process_exit_reason", true, fields), true);
            } catch (Exception ignored) {
            }
        }
    }

    private static byte[] readBounded(File file, int maxBytes) throws Exception {
        try (FileInputStream input = new FileInputStream(file);
                ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] data = new byte[1024];
            int total = 0;
            int read;
            while ((read = input.read(data)) >= 0) {
                total += read;
                // Stops once the running total passes maxBytes, so a file that grew after the
                // length check still can't be read unbounded.
                if (total > maxBytes) throw new IllegalStateException("oversize");
                output.write(data, 0, read);
            }
            return output.toByteArray();
        }
    }

    private static void write(Context context, JSONObject event) {
        write(context, event, false);
    }

    /**
     * Each event is one line. forceSync flushes and fsyncs so stop and crash events survive the
     * process ending. All errors are swallowed. Writes are serialized, so a compaction never
     * overwrites a line appended from another thread.
     */
    private static synchronized void write(Context context, JSONObject event, boolean forceSync) {
        try {
            File directory = new File(context.getFilesDir(), ".diagnostics/java");
            // The directory is created on first use; if that fails the event is silently dropped.
            if (!directory.isDirectory() && !directory.mkdirs()) return;
            File log = new File(directory, "lifecycle.jsonl");
            // Compact toString output escapes newlines inside strings, so each event occupies
            // exactly one line.
            byte[] bytes = (event.toString() + "\n").getBytes(StandardCharsets.UTF_8);
            try (FileOutputStream output = new FileOutputStream(log, true)) {
                // A line torn by a killed append has no newline; the next line starts on its own.
                if (lastByte(log) != '\n') output.write('\n');
                output.write(bytes);
                // Only forced writes wait for fsync; others return once the bytes are handed to
                // the file.
                if (forceSync) {
                    output.flush();
                    output.getFD().sync();
                }
            }
            // Compaction runs after the append, so the new line is subject to the same
            // keep-or-drop rules.
            if (log.length() > JAVA_LIMIT) compact(log);
        } catch (Exception ignored) {
        }
    }

    private static int lastByte(File file) throws Exception {
        try (RandomAccessFile input = new RandomAccessFile(file, "r")) {
            // An empty file reports a newline so no blank line is written before the first event.
            if (input.length() == 0) return '\n';
            input.seek(input.length() - 1);
            return input.read();
        }
    }

    private static JSONArray writeTraceBlob(Context context, String eventId, byte[] payload) {
        JSONArray parts = new JSONArray();
        try {
            File diagnostics = new File(context.getFilesDir(), ".diagnostics");
            long usable = diagnostics.getUsableSpace();
            // Under 128 MiB usable space no blob is written and the event gets an empty
            // trace_parts array.
            if (usable < 128L * 1024 * 1024) return parts;
            File blobDir = new File(diagnostics, "java/blobs");
            if (!blobDir.isDirectory() && !blobDir.mkdirs()) return parts;
            int total = payload.length;
            // An empty payload still produces one (empty) part.
            for (int offset = 0, part = 0; offset < total || total == 0 && part == 0; offset += MAX_BLOB_PART, part++) {
                int size = Math.min(MAX_BLOB_PART, total - offset);
                // Names are the event id plus a four-digit zero-padded part index, so an empty
                // payload yields one zero-length "<event_id>-0000.blob".
                File blob = new File(blobDir, eventId + "-" + String.format("%04d", part) + ".blob");
                try (FileOutputStream output = new FileOutputStream(blob)) {
                    output.write(payload, offset, size);
                }
                parts.put(blob.getName());
            }
            // Trimming follows the write; the oldest-modified blobs go first, so this payload's
            // parts are deleted last.
            trimOldest(blobDir, usable < 256L * 1024 * 1024 ? MAX_BLOB_PART : ACTIVE_BLOB_LIMIT);
            return parts;
        } catch (Exception ignored) {
            return parts;
        }
    }

    private static void putTraceParts(JSONObject event, JSONArray parts) {
        try { event.put("trace_parts", parts); } catch (Exception ignored) {}
    }

    /**
     * Sums all blob sizes, then deletes oldest-first until the total is at or under the limit; a
     * failed delete leaves the total unchanged and the loop moves on.
     */
    private static void trimOldest(File directory, long limit) {
        File[] blobs = directory.listFiles(File::isFile);
        if (blobs == null) return;
        Arrays.sort(blobs, Comparator.comparingLong(File::lastModified));
        long total = 0L;
        for (File blob : blobs) total += blob.length();
        for (File blob : blobs) {
            if (total <= limit) return;
            long length = blob.length();
            if (blob.delete()) total -= length;
        }
    }

    // Keeps every critical line, then the newest non-critical lines that fit the budget.
    private static void compact(File file) {
        // Rebuilt output ends up with the kept non-critical lines first in their original order,
        // followed by every critical line in original order.
        try {
            List<String> lines = new ArrayList<>();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    new FileInputStream(file),
                    StandardCharsets.UTF_8
            ))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // A line torn by a killed append isn't valid JSON and is dropped.
                    try { new JSONObject(line); lines.add(line); } catch (JSONException torn) {}
                }
            }
            StringBuilder compacted = new StringBuilder();
            long used = 0L;
            for (String line : lines) {
                // Critical lines are kept regardless of the budget, so the result can exceed it.
                if (new JSONObject(line).optBoolean("critical", false)) {
                    compacted.append(line).append('\n');
                    // Bytes are counted as UTF-8 length plus one for the newline.
                    used += line.getBytes(StandardCharsets.UTF_8).length + 1L;
                }
            }
            for (int i = lines.size() - 1; i >= 0; i--) {
                String line = lines.get(i);
                if (new JSONObject(line).optBoolean("critical", false)) continue;
                long length = line.getBytes(StandardCharsets.UTF_8).length + 1L;
                // 1,258,291 bytes is 1.2 MiB; a line that doesn't fit is skipped, but smaller
                // older lines may still fit afterwards.
                if (used + length <= 1_258_291L) {
                    compacted.insert(0, line + "\n");
                    used += length;
                }
            }
            // Truncates and rewrites in place; compact is called only from the synchronized write,
            // so no append can interleave.
            try (FileOutputStream output = new FileOutputStream(file, false)) {
                output.write(compacted.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Immutable snapshot pairing the config file's path, modification time and length with the
     * level and expiry parsed from it.
     */
    private static final class LevelState {
        final String path;
        final long modified;
        final long length;
        final String level;
        final long expiresAtMillis;

        private LevelState(String path, long modified, long length, String level, long expiresAtMillis) {
            this.path = path;
            this.modified = modified;
            this.length = length;
            this.level = level;
            this.expiresAtMillis = expiresAtMillis;
        }

        static LevelState off() {
            return new LevelState("", -1L, -1L, "OFF", 0L);
        }

        static LevelState forFile(File file, String level, long expiresAtMillis) {
            return new LevelState(
                    file.getAbsolutePath(),
                    file.isFile() ? file.lastModified() : -1L,
                    file.isFile() ? file.length() : -1L,
                    level,
                    expiresAtMillis
            );
        }

        /**
         * A missing file is compared using -1 for both time and length.
         */
        boolean matches(File file, long modifiedAt, long length) {
            return path.equals(file.getAbsolutePath())
                    && modified == modifiedAt
                    && this.length == length;
        }

        String effectiveLevel(long nowMillis) {
            // Expiry applies only when positive; at or after it the level reads OFF, so with
            // expiry 90000 and now 90000 the result is OFF.
            if ("OFF".equals(level) || expiresAtMillis <= 0 || nowMillis < expiresAtMillis) {
                return level;
            }
            return "OFF";
        }
    }
}
