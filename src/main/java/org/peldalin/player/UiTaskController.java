/*
 * Controls the lifetime of the app's UI task: finishing it, recreating the main UI, restarting it
 * when a small JSON command file appears in the app's files directory, and finishing the task
 * shortly after the UI leaves the foreground. The finish and restart requests run on the main
 * looper, posted there when called from another thread. Pending background checks, restart pollers
 * and external-activity retention deadlines are kept per activity in weak-keyed maps, each locked
 * on itself. The restart target is a weakly held host activity, and notable steps are written to
 * the diagnostics journal.
 */
package org.peldalin.player;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONObject;

public final class UiTaskController {
    public static final long BACKGROUND_CHECK_DELAY_MS = 500L;
    private static final long RESTART_POLL_INTERVAL_MS = 1_000L;
    /**
     * Added to the `elapsedRealtime` clock, so deep sleep still counts toward the deadline.
     */
    private static final long EXTERNAL_ACTIVITY_START_TIMEOUT_MS = 30_000L;
    /**
     * Resolved relative to the activity's `getFilesDir()`.
     */
    private static final String RESTART_COMMAND_PATH = "ui/ui-command.json";
    private static final String TAG = "PeldaLin player";
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());
    /**
     * Each value is the exact runnable posted to `MAIN_HANDLER`, kept so that `removeCallbacks`
     * can cancel it later.
     */
    private static final Map<Activity, Runnable> PENDING = new WeakHashMap<>();
    private static final Map<Activity, Runnable> RESTART_POLLERS = new WeakHashMap<>();
    private static final Map<Activity, Long> EXTERNAL_ACTIVITY_RETENTION = new WeakHashMap<>();
    private static WeakReference<Activity> hostActivity = new WeakReference<>(null);

    private UiTaskController() {
    }

    /**
     * Order: stop the player, try to move the task back, always remove the task, then start the
     * home launcher only when the move failed.
     */
    public static void finishUiTask(Activity activity) {
        if (activity == null)
            return;
        Runnable finishRequest = () -> {
            DiagnosticsJournal.record(
                    activity,
                    "finish_ui_task",
                    fields("activity", activity.getClass().getSimpleName()));
            StreamPlayerActivity.finishActive();
            boolean movedToBack = false;
            try {
                movedToBack = activity.moveTaskToBack(true);
            } catch (RuntimeException e) {
                Log.w(TAG, "Unable to move app task to background", e);
            }
            finishAndRemoveTask(activity);
            if (!movedToBack) {
                /*
                 * The task could not be moved to the back, so open the home launcher
                 * instead.
                 */
                try {
                    Intent launcherIntent =
                            new Intent(Intent.ACTION_MAIN)
                                    .addCategory(Intent.CATEGORY_HOME)
                                    .addFlags(
                                            Intent.FLAG_ACTIVITY_NEW_TASK
                                                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    activity.getApplicationContext().startActivity(launcherIntent);
                } catch (RuntimeException launcherError) {
                    Log.w(TAG, "Unable to open Android TV launcher", launcherError);
                }
            }
        };
        // Runs synchronously when already on the main thread; otherwise it is posted.
        if (Looper.myLooper() == Looper.getMainLooper())
            finishRequest.run();
        else
            MAIN_HANDLER.post(finishRequest);
    }

    /** Recreates the current activity through Android's lifecycle path. */
    public static void restartUi(Activity activity) {
        if (activity == null)
            return;
        Runnable restartRequest = () -> {
            DiagnosticsJournal.record(
                    activity,
                    "recreate_requested",
                    fields("activity", activity.getClass().getSimpleName()));
            // Clears any pending background-finish check and retention so a delayed check cannot
            // remove the task mid-recreation.
            cancelPendingFinish(activity);
            /*
             * Close the player and browser activities before the main UI is
             * recreated.
             */
            StreamPlayerActivity.finishActive();
            ChannelBrowserActivity.finishActive();
            try {
                // Failures are only logged, so no fallback launch happens here.
                activity.recreate();
            } catch (RuntimeException e) {
                Log.w(TAG, "Unable to recreate app UI", e);
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper())
            restartRequest.run();
        else
            MAIN_HANDLER.post(restartRequest);
    }

    /**
     * Remembers the main UI activity for file-triggered restarts. The reference is
     * weak, so the activity stays garbage collectable.
     */
    public static void registerHostActivity(Activity activity) {
        if (activity == null)
            return;
        synchronized (UiTaskController.class) {
            hostActivity = new WeakReference<>(activity);
        }
    }

    public static void unregisterHostActivity(Activity activity) {
        synchronized (UiTaskController.class) {
            // Clears only when the caller is still the registered host, so a stale activity
            // unregistering late cannot erase a newer registration.
            if (hostActivity.get() == activity)
                hostActivity.clear();
        }
    }

    /**
     * Polls for a one-shot restart command file on the main thread until it is
     * accepted or polling is stopped. The command file is deleted whenever it is read.
     */
    public static void startRestartCommandPolling(Activity activity) {
        if (activity == null)
            return;
        // Drops any existing poller for this activity, leaving at most one polling chain per
        // activity.
        stopRestartCommandPolling(activity);
        Runnable poller = new Runnable() {
            @Override
            public void run() {
                synchronized (RESTART_POLLERS) {
                    // A poller that was replaced or stopped ends its chain here, even if its
                    // runnable had already been dequeued.
                    if (RESTART_POLLERS.get(activity) != this)
                        return;
                }
                // An accepted command ends the chain, because `restartRegisteredUi` stops polling;
                // otherwise it checks again one second later.
                if (consumeRestartCommand(activity)) {
                    DiagnosticsJournal.record(
                            activity,
                            "restart_command_claimed",
                            fields(
                                    "activity",
                                    activity.getClass().getSimpleName()));
                    restartRegisteredUi(activity);
                } else {
                    MAIN_HANDLER.postDelayed(this, RESTART_POLL_INTERVAL_MS);
                }
            }
        };
        synchronized (RESTART_POLLERS) {
            RESTART_POLLERS.put(activity, poller);
        }
        MAIN_HANDLER.post(poller);
    }

    public static void stopRestartCommandPolling(Activity activity) {
        if (activity == null)
            return;
        Runnable poller;
        synchronized (RESTART_POLLERS) {
            poller = RESTART_POLLERS.remove(activity);
        }
        if (poller != null)
            MAIN_HANDLER.removeCallbacks(poller);
    }

    /**
     * Accepts only a JSON object with exactly three keys: `version` 1, `action` `"restart_ui"`,
     * and a `request_id` of 32 lowercase hex characters. Any extra key makes the length 4, which
     * is a rejection. The file is deleted in `finally` whatever the outcome, so a malformed or
     * oversized command is consumed once and not retried on the next poll.
     */
    private static boolean consumeRestartCommand(Activity activity) {
        File command = new File(activity.getFilesDir(), RESTART_COMMAND_PATH);
        boolean accepted = false;
        if (!command.isFile())
            return false;
        try {
            // Files over 1,024 bytes throw and are treated as invalid. An empty file yields an
            // empty string, which `JSONObject` rejects.
            byte[] payload = readBounded(command, 1_024);
            JSONObject object =
                    new JSONObject(new String(payload, StandardCharsets.US_ASCII));
            accepted =
                    object.length() == 3
                            && object.optInt("version", 0) == 1
                            && "restart_ui".equals(object.optString("action", ""))
                            && object.optString("request_id", "")
                                    .matches("[0-9a-f]{32}");
        } catch (Exception e) {
            Log.w(TAG, "Invalid UI restart command", e);
        } finally {
            if (!command.delete() && command.exists())
                Log.w(TAG, "Unable to consume UI restart command");
        }
        return accepted;
    }

    /**
     * Reads 256-byte chunks and checks the running total before each write. A 1,024-byte file
     * passes; a 1,025-byte file fails on the chunk that crosses the limit, without buffering the
     * rest.
     */
    private static byte[] readBounded(File file, int maximum) throws Exception {
        try (FileInputStream input = new FileInputStream(file);
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[256];
            int total = 0;
            int read;
            while ((read = input.read(buffer)) != -1) {
                total += read;
                if (total > maximum)
                    throw new IllegalArgumentException("restart command too large");
                output.write(buffer, 0, read);
            }
            return output.toByteArray();
        }
    }

    private static void restartRegisteredUi(Activity activity) {
        // Polling stops first so no second command is consumed while the restart is under way.
        stopRestartCommandPolling(activity);
        Activity active;
        synchronized (UiTaskController.class) {
            active = hostActivity.get();
        }
        StreamPlayerActivity.finishActive();
        ChannelBrowserActivity.finishActive();
        // The registered host is recreated in place while it is alive. Otherwise a new
        // PeldaLinPlayerActivity is started in a new task.
        if (active != null && !active.isFinishing() && !active.isDestroyed()) {
            // `restartUi` also cancels this host's pending finish and retention before recreating
            // it.
            restartUi(active);
            return;
        }
        try {
            // Used when the host is gone or finishing; `CLEAR_TOP` removes activities above an
            // existing `PeldaLinPlayerActivity` instance in the target task.
            Intent restart = new Intent(activity.getApplicationContext(), PeldaLinPlayerActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activity.getApplicationContext().startActivity(restart);
        } catch (RuntimeException e) {
            Log.w(TAG, "Unable to relaunch registered app UI", e);
        }
    }

    /**
     * After a short delay, finishes and removes the activity's task if the app UI is
     * no longer visible, unless the task is currently retained for an external
     * activity.
     */
    public static void scheduleFinishIfBackgrounded(Activity activity) {
        if (activity == null)
            return;
        // Cancels only the earlier pending check, leaving retention intact, so only the latest
        // check runs.
        cancelPendingFinishOnly(activity);
        synchronized (EXTERNAL_ACTIVITY_RETENTION) {
            Long retainedUntil = EXTERNAL_ACTIVITY_RETENTION.get(activity);
            if (retainedUntil != null) {
                // A deadline at or after now skips scheduling entirely; an expired one is dropped
                // and the check proceeds. Example: retained at 10,000 ms gives a deadline of
                // 40,000; a call at 39,000 returns, while a call at 40,001 removes the entry and
                // schedules.
                if (retainedUntil >= SystemClock.elapsedRealtime())
                    return;
                EXTERNAL_ACTIVITY_RETENTION.remove(activity);
            }
        }
        Runnable request = () -> {
            synchronized (PENDING) {
                // Removes itself first so a later cancel finds nothing to remove for a task that
                // has already run.
                PENDING.remove(activity);
            }
            // Also skipped while the activity is being destroyed for a configuration change, since
            // it is about to be recreated.
            if (activity.isFinishing()
                    || activity.isDestroyed()
                    || activity.isChangingConfigurations())
                return;
            if (isAppUiVisible(activity))
                return;
            Log.i(TAG, "Main UI left foreground; finishing app task");
            DiagnosticsJournal.record(
                    activity,
                    "background_finish_decision",
                    fields("activity", activity.getClass().getSimpleName()),
                    true);
            finishAndRemoveTask(activity);
        };
        synchronized (PENDING) {
            PENDING.put(activity, request);
        }
        MAIN_HANDLER.postDelayed(request, BACKGROUND_CHECK_DELAY_MS);
    }

    /**
     * Keeps the caller's task for a bounded time while an external activity is
     * started.
     */
    public static void retainTaskForExternalActivity(Activity activity) {
        if (activity == null)
            return;
        synchronized (EXTERNAL_ACTIVITY_RETENTION) {
            EXTERNAL_ACTIVITY_RETENTION.put(
                    activity,
                    SystemClock.elapsedRealtime() + EXTERNAL_ACTIVITY_START_TIMEOUT_MS);
        }
        // Also drops a check posted just before the external launch, which would otherwise finish
        // the task.
        cancelPendingFinishOnly(activity);
    }

    public static void cancelExternalActivityRetention(Activity activity) {
        if (activity == null)
            return;
        synchronized (EXTERNAL_ACTIVITY_RETENTION) {
            EXTERNAL_ACTIVITY_RETENTION.remove(activity);
        }
    }

    /** Removes the activity's task through its ActivityManager task handle when one matches. */
    public static void finishAndRemoveTask(Activity activity) {
        if (activity == null)
            return;
        DiagnosticsJournal.record(
                activity,
                "finish_and_remove_task",
                fields("activity", activity.getClass().getSimpleName()));
        ActivityManager manager =
                (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null) {
            activity.finishAndRemoveTask();
            return;
        }
        int taskId = activity.getTaskId();
        // Matches tasks by id. A task whose info cannot be read is logged and skipped, and the
        // loop moves on to the next one.
        for (ActivityManager.AppTask task : manager.getAppTasks()) {
            try {
                if (task.getTaskInfo().taskId == taskId) {
                    task.finishAndRemoveTask();
                    return;
                }
            } catch (RuntimeException e) {
                Log.w(TAG, "Unable to remove app task via ActivityManager", e);
            }
        }
        /*
         * No matching app task was found, so let the activity remove its own task.
         */
        activity.finishAndRemoveTask();
    }

    /**
     * Builds a JSON object from alternating key/value arguments, with keys converted by
     * `String.valueOf`. A trailing unpaired key is dropped; for example, `fields("a", 1, "b")`
     * yields `{"a":1}`.
     */
    private static JSONObject fields(Object... entries) {
        JSONObject result = new JSONObject();
        for (int index = 0; index + 1 < entries.length; index += 2) {
            try {
                result.put(String.valueOf(entries[index]), entries[index + 1]);
            } catch (Exception ignored) {
                // Stop at the first entry that cannot be stored.
                break;
            }
        }
        return result;
    }

    public static void cancelPendingFinish(Activity activity) {
        if (activity == null)
            return;
        cancelPendingFinishOnly(activity);
        // Unlike `cancelPendingFinishOnly`, this also ends any external-activity retention.
        cancelExternalActivityRetention(activity);
    }

    private static void cancelPendingFinishOnly(Activity activity) {
        Runnable pending;
        synchronized (PENDING) {
            pending = PENDING.remove(activity);
        }
        if (pending != null)
            MAIN_HANDLER.removeCallbacks(pending);
    }

    /**
     * Window focus counts as visible at once. Otherwise the process importance must be
     * `FOREGROUND` or `VISIBLE`, so the check also passes while another activity of the same
     * process is in front.
     */
    static boolean isAppUiVisible(Activity activity) {
        if (activity.hasWindowFocus())
            return true;
        ActivityManager.RunningAppProcessInfo appProcess =
                new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(appProcess);
        return appProcess.importance
                        == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                || appProcess.importance
                        == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE;
    }

}
