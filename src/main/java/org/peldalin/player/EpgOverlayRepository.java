/*
 * Reads the cached SQLite EPG file at cacheDir/epg/epg.sqlite in read-only mode. load maps a
 * playlist position to an EPG channel id and builds a Guide with the current programme and an
 * upcoming list, while loadCurrentPrograms gets the current programme for every position of a
 * playlist in one join. Both require metadata schema_version "1" and close the database in
 * finally. A missing file, an unsupported schema or any runtime error becomes the Polish fallback
 * Guide or an empty map. All text from the database passes through safe, which blanks control
 * characters and caps length.
 */
package org.peldalin.player;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** Reads the cached EPG database for the player overlay and channel browser. */
final class EpgOverlayRepository {
    /**
     * Holds ready-to-display strings; none of the fields is null when built by this class.
     */
    static final class Guide {
        final String upcoming;
        final String title;
        final String time;
        final String category;
        final String description;

        Guide(String upcoming, String title, String time, String category, String description) {
            this.upcoming = upcoming;
            this.title = title;
            this.time = time;
            this.category = category;
            this.description = description;
        }
    }

    static final class ProgramSummary {
        final long startUtc;
        final long stopUtc;
        final String startTime;
        final String title;

        ProgramSummary(long startUtc, long stopUtc, String startTime, String title) {
            this.startUtc = startUtc;
            this.stopUtc = stopUtc;
            this.startTime = startTime;
            this.title = title;
        }

        /**
         * equals and hashCode dereference startTime and title; this class fills them only from
         * time and safe with a non-null fallback.
         */
        @Override public boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof ProgramSummary)) return false;
            ProgramSummary program = (ProgramSummary) other;
            return startUtc == program.startUtc && stopUtc == program.stopUtc
                && startTime.equals(program.startTime) && title.equals(program.title);
        }

        @Override public int hashCode() {
            return ((((Long.hashCode(startUtc) * 31) + Long.hashCode(stopUtc)) * 31)
                + startTime.hashCode()) * 31 + title.hashCode();
        }
    }

    private EpgOverlayRepository() {}

    /**
     * upcomingRows must be 1 to 50; any other value makes upcomingArguments throw
     * IllegalArgumentException, and the catch below turns that into the missing guide.
     */
    static Guide load(Context context, String playlistName, int position, long nowUtc, int upcomingRows) {
        File database = database(context);
        if (!database.isFile()) return missing();
        SQLiteDatabase db = null;
        try {
            db = open(database);
            if (!hasSupportedSchema(db)) return missing();
            String epgChannelId = channelId(db, playlistName, position);
            if (epgChannelId == null || epgChannelId.isEmpty()) return missing();
            return guide(db, epgChannelId, nowUtc, upcomingRows);
        } catch (RuntimeException ignored) {
            // EPG data is optional; any read failure falls back to the missing guide.
            return missing();
        } finally {
            if (db != null) db.close();
        }
    }

    /** Batch-read the current programme of every channel position in one playlist. */
    static Map<Integer, ProgramSummary> loadCurrentPrograms(
        Context context, String playlistName, long nowUtc) {
        File database = database(context);
        if (!database.isFile()) return Collections.emptyMap();
        SQLiteDatabase db = null;
        try {
            db = open(database);
            if (!hasSupportedSchema(db)) return Collections.emptyMap();
            Map<Integer, ProgramSummary> programs = new HashMap<>();
            // Rows are ordered by position and then by start time descending, and only the first
            // row per position is kept. So when programmes overlap, the one that started latest
            // wins: with 10:00–11:00 and 10:30–11:30 at 10:45, the 10:30 programme is kept.
            try (Cursor cursor = db.rawQuery(
                "SELECT c.position, p.start_utc, p.stop_utc, p.title "
                    + "FROM channels c JOIN programmes p ON p.channel_id = c.epg_channel_id "
                    + "WHERE c.playlist_name = ? AND p.start_utc <= ? AND p.stop_utc > ? "
                    + "ORDER BY c.position, p.start_utc DESC",
                new String[] {playlistName, Long.toString(nowUtc), Long.toString(nowUtc)})) {
                while (cursor.moveToNext()) {
                    int position = cursor.getInt(0);
                    if (!programs.containsKey(position)) {
                        programs.put(position, new ProgramSummary(
                            cursor.getLong(1), cursor.getLong(2),
                            time(cursor.getLong(1)),
                            safe(cursor.getString(3), 300, "")));
                    }
                }
            }
            return Collections.unmodifiableMap(programs);
        } catch (RuntimeException ignored) {
            return Collections.emptyMap();
        } finally {
            if (db != null) db.close();
        }
    }

    private static File database(Context context) {
        return new File(new File(context.getCacheDir(), "epg"), "epg.sqlite");
    }

    private static SQLiteDatabase open(File database) {
        // The file is opened read-only, and NO_LOCALIZED_COLLATORS skips the localized collator
        // setup that SQLiteDatabase would otherwise do on open.
        return SQLiteDatabase.openDatabase(database.getAbsolutePath(), null,
            SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
    }

    private static boolean hasSupportedSchema(SQLiteDatabase db) {
        try (Cursor cursor = db.rawQuery(
            "SELECT value FROM metadata WHERE key = ?", new String[]{"schema_version"})) {
            // A missing metadata table makes rawQuery throw a SQLiteException, a RuntimeException,
            // which the callers catch.
            return cursor.moveToFirst() && "1".equals(cursor.getString(0));
        }
    }

    private static String channelId(SQLiteDatabase db, String playlistName, int position) {
        try (Cursor cursor = db.rawQuery(
            "SELECT epg_channel_id FROM channels WHERE playlist_name = ? AND position = ?",
            new String[]{playlistName, Integer.toString(position)})) {
            // Returns null both when no channel row matches and when epg_channel_id is NULL.
            return cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getString(0) : null;
        }
    }

    private static Guide guide(SQLiteDatabase db, String epgChannelId, long nowUtc, int upcomingRows) {
        // These defaults stay in place when no programme covers nowUtc.
        String title = "Brak aktualnej audycji", time = "", category = "", description = "";
        // The window is start <= now < stop, so a programme ending exactly at nowUtc is no longer
        // current.
        try (Cursor cursor = db.rawQuery(
            "SELECT title, start_utc, stop_utc, description, category, episode FROM programmes"
                + " WHERE channel_id = ? AND start_utc <= ? AND stop_utc > ?"
                + " ORDER BY start_utc DESC LIMIT 1",
            new String[]{epgChannelId, Long.toString(nowUtc), Long.toString(nowUtc)})) {
            if (cursor.moveToFirst()) {
                title = safe(cursor.getString(0), 300, "Bez tytułu");
                time = time(cursor.getLong(1)) + "–" + time(cursor.getLong(2));
                String categoryText = safe(cursor.getString(4), 200, "");
                if (!categoryText.isEmpty()) categoryText = "Kategoria: " + categoryText;
                String episode = safe(cursor.getString(5), 200, "");
                // Category and episode share one field: "Film" and "S01E02" give "Kategoria:
                // Film\nOdcinek: S01E02", and an episode alone gives "Odcinek: S01E02".
                if (!episode.isEmpty()) categoryText = categoryText.isEmpty()
                    ? "Odcinek: " + episode : categoryText + "\nOdcinek: " + episode;
                category = categoryText;
                description = safe(cursor.getString(3), 2000, "");
            }
        }
        return new Guide(upcoming(db, epgChannelId, nowUtc, upcomingRows), title, time,
            category, description);
    }

    private static String upcoming(SQLiteDatabase db, String epgChannelId, long nowUtc, int rows) {
        StringBuilder output = new StringBuilder();
        // start_utc >= now excludes programmes already running, except one starting exactly at
        // nowUtc.
        try (Cursor cursor = db.rawQuery(
            "SELECT start_utc, title FROM programmes WHERE channel_id = ? AND start_utc >= ?"
                + " ORDER BY start_utc LIMIT ?", upcomingArguments(epgChannelId, nowUtc, rows))) {
            while (cursor.moveToNext()) {
                if (output.length() > 0) output.append('\n');
                output.append(time(cursor.getLong(0))).append("  ")
                    .append(safe(cursor.getString(1), 300, "Bez tytułu"));
            }
        }
        return output.length() == 0 ? "Brak danych EPG" : output.toString();
    }

    static String[] upcomingArguments(String epgChannelId, long nowUtc, int rows) {
        // The bounds are checked here because LIMIT is bound as a string argument.
        if (rows < 1 || rows > 50) throw new IllegalArgumentException("invalid upcoming limit");
        return new String[]{epgChannelId, Long.toString(nowUtc), Integer.toString(rows)};
    }

    private static String safe(String value, int limit, String fallback) {
        if (value == null) return fallback;
        // Truncation happens before trim, so a value cut at the limit may come back shorter once
        // trailing spaces go. "\tNews\n" becomes "News", and an all-whitespace value becomes the
        // fallback.
        StringBuilder output = new StringBuilder(Math.min(value.length(), limit));
        for (int index = 0; index < value.length() && output.length() < limit; index += 1) {
            char character = value.charAt(index);
            output.append(character < 0x20 || character == 0x7f ? ' ' : character);
        }
        String result = output.toString().trim();
        return result.isEmpty() ? fallback : result;
    }

    private static String time(long seconds) {
        // Seconds are converted to milliseconds and formatted in the device's default time zone. A
        // new SimpleDateFormat per call avoids sharing an instance of that non-thread-safe class.
        return new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(seconds * 1000L));
    }

    private static Guide missing() {
        return new Guide("Brak danych EPG", "Brak aktualnej audycji", "", "", "");
    }
}
