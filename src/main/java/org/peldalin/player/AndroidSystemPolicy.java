package org.peldalin.player;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.provider.Settings;
import android.system.Os;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Best-effort passive snapshot of global Android process/activity policy.
 */
final class AndroidSystemPolicy {
  private static final String TAG = "PeldaLin policy";

  private static final String DIRECTORY = ".android-policy";

  private static final String SNAPSHOT = "snapshot.json";

  /**
   * A single daemon thread writes snapshots one at a time, in submission order, and does not keep
   * the process alive.
   */
  private static final ExecutorService WRITER = Executors.newSingleThreadExecutor(runnable -> {
    Thread thread = new Thread(runnable, "android-policy");
    thread.setDaemon(true);
    return thread;
  });

  private AndroidSystemPolicy() {
  }

  /** Reads the always-finish-activities setting, defaulting to false on failure. */
  static boolean alwaysFinishActivities(Context context) {
    // A missing setting reads as 0, i.e. false.
    try {
      return Settings.Global.getInt(
          context.getContentResolver(), Settings.Global.ALWAYS_FINISH_ACTIVITIES, 0) != 0;
    } catch (RuntimeException ignored) {
      return false;
    }
  }

  /**
   * Captures one diagnostic snapshot away from the UI thread.
   *
   * @param activity Activity whose lifecycle is being reported.
   */
  static void capture(Activity activity, String lifecycleState) {
    // Activity state is read on the calling thread. The task keeps only the application context,
    // never the Activity.
    Context context = activity.getApplicationContext();
    boolean finishing = activity.isFinishing();
    boolean changingConfigurations = activity.isChangingConfigurations();
    WRITER.execute(() -> captureInBackground(
        context,
        lifecycleState,
        finishing,
        changingConfigurations));
  }

  private static void captureInBackground(
      Context context,
      String lifecycleState,
      boolean finishing,
      boolean changingConfigurations) {
    try {
      JSONObject snapshot = buildSnapshot(
          context,
          lifecycleState,
          finishing,
          changingConfigurations);
      // The full snapshot goes only to the journal. The file on disk gets the reduced form.
      byte[] payload = snapshot.toString().getBytes(StandardCharsets.UTF_8);
      // If this write fails, the exception skips the journal record as well.
      writeAtomic(context, buildWebSnapshot(snapshot).toString().getBytes(StandardCharsets.UTF_8));

      JSONObject aggregate = new JSONObject();
      // Both objects are always put by buildSnapshot, so getJSONObject does not throw here.
      JSONObject alwaysFinishActivities = snapshot.getJSONObject("always_finish_activities");
      JSONObject backgroundProcessLimit = snapshot.getJSONObject("background_process_limit");
      aggregate.put(
          "always_finish_activities_source",
          alwaysFinishActivities.optString("source", "unknown"));
      aggregate.put("always_finish_activities_raw", alwaysFinishActivities.opt("raw"));
      aggregate.put(
          "always_finish_activities_parsed",
          alwaysFinishActivities.opt("parsed"));
      aggregate.put(
          "always_finish_activities_unknown",
          alwaysFinishActivities.optBoolean("unknown", true));
      aggregate.put(
          "background_process_limit_source",
          backgroundProcessLimit.optString("source", "unknown"));
      aggregate.put("background_process_limit_raw", backgroundProcessLimit.opt("raw"));
      aggregate.put(
          "background_process_limit_parsed",
          backgroundProcessLimit.opt("parsed"));
      aggregate.put(
          "background_process_limit_unknown",
          backgroundProcessLimit.optBoolean("unknown", true));
      DiagnosticsJournal.recordTrace(
          context,
          "android_system_policy",
          aggregate,
          payload);
    } catch (Exception ignored) {
      // Passive diagnostics are best-effort.
      Log.w(TAG, "Unable to capture Android system policy");
    }
  }

  private static JSONObject buildSnapshot(
      Context context,
      String lifecycleState,
      boolean finishing,
      boolean changingConfigurations) throws Exception {
    ContentResolver resolver = context.getContentResolver();
    String alwaysFinishRaw =
        Settings.Global.getString(resolver, Settings.Global.ALWAYS_FINISH_ACTIVITIES);
    String backgroundLimitRaw =
        Settings.Global.getString(resolver, "background_process_limit");
    // An absent always-finish setting counts as 0, matching alwaysFinishActivities. An absent
    // background limit stays null.
    Integer alwaysFinishParsed = alwaysFinishRaw == null
        ? Integer.valueOf(0)
        : parseInteger(alwaysFinishRaw);
    Integer backgroundLimitParsed = parseInteger(backgroundLimitRaw);

    ActivityManager activityManager =
        (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
    // With no ActivityManager, memoryInfo keeps its default field values and the process and task
    // counts become JSON null.
    if (activityManager != null) {
      activityManager.getMemoryInfo(memoryInfo);
    }
    List<ActivityManager.RunningAppProcessInfo> processes =
        activityManager == null ? null : activityManager.getRunningAppProcesses();
    List<ActivityManager.AppTask> tasks =
        activityManager == null ? null : activityManager.getAppTasks();
    PackageInfo packageInfo = context.getPackageManager()
        .getPackageInfo(context.getPackageName(), 0);

    JSONObject root = new JSONObject();
    root.put("version", 1);
    root.put("captured_at_epoch_ms", System.currentTimeMillis());
    root.put("app_version", packageInfo.versionName);
    root.put("android_version", Build.VERSION.RELEASE);
    root.put("api_level", Build.VERSION.SDK_INT);
    root.put("model", Build.MODEL);
    root.put("manufacturer", Build.MANUFACTURER);
    root.put("fingerprint", Build.FINGERPRINT);
    root.put(
        "always_finish_activities",
        setting("Settings.Global.ALWAYS_FINISH_ACTIVITIES", alwaysFinishRaw, alwaysFinishParsed));
    root.put(
        "background_process_limit",
        setting("Settings.Global[background_process_limit]", backgroundLimitRaw, backgroundLimitParsed));

    JSONObject memory = new JSONObject();
    memory.put("avail_mem", memoryInfo.availMem);
    memory.put("total_mem", memoryInfo.totalMem);
    memory.put("threshold", memoryInfo.threshold);
    memory.put("low_memory", memoryInfo.lowMemory);
    root.put("memory_state", memory);

    JSONObject processState = new JSONObject();
    processState.put(
        "running_app_processes",
        processes == null ? JSONObject.NULL : processes.size());
    processState.put("app_tasks", tasks == null ? JSONObject.NULL : tasks.size());
    root.put("process_task_state", processState);

    JSONObject lifecycle = new JSONObject();
    lifecycle.put("state", lifecycleState);
    lifecycle.put("finishing", finishing);
    lifecycle.put("changing_configurations", changingConfigurations);
    root.put("lifecycle_state", lifecycle);
    return root;
  }

  /** Reduced snapshot persisted to disk: versions and the two policy settings only. */
  private static JSONObject buildWebSnapshot(JSONObject snapshot) throws Exception {
    JSONObject web = new JSONObject();
    web.put("version", 1);
    web.put("captured_at_epoch_ms", snapshot.getLong("captured_at_epoch_ms"));
    web.put("android_version", snapshot.optString("android_version", ""));
    web.put("api_level", snapshot.getInt("api_level"));
    web.put("always_finish_activities", snapshot.getJSONObject("always_finish_activities"));
    web.put("background_process_limit", snapshot.getJSONObject("background_process_limit"));
    return web;
  }

  private static JSONObject setting(String source, String raw, Integer parsed)
      throws Exception {
    JSONObject object = new JSONObject();
    object.put("source", source);
    object.put("raw", raw == null ? JSONObject.NULL : raw);
    object.put("parsed", parsed == null ? JSONObject.NULL : parsed);
    // "unknown" is true only for a present but unparsable value. For example, "abc" gives
    // unknown=true, while an absent value gives unknown=false.
    object.put("unknown", raw != null && parsed == null);
    return object;
  }

  private static Integer parseInteger(String raw) {
    if (raw == null) {
      return null;
    }
    try {
      // Surrounding whitespace is ignored, so " 4 " parses as 4.
      return Integer.valueOf(raw.trim());
    } catch (NumberFormatException ignored) {
      return null;
    }
  }

  private static void writeAtomic(Context context, byte[] payload) throws Exception {
    File directory = new File(context.getFilesDir(), DIRECTORY);
    if (!directory.isDirectory() && !directory.mkdirs()) {
      throw new IllegalStateException("cannot create policy directory");
    }
    // The temp file lives in the target directory, so the rename stays on one filesystem and
    // replaces the old snapshot in one step.
    File temporary = File.createTempFile(".snapshot-", ".tmp", directory);
    try {
      try (FileOutputStream output = new FileOutputStream(temporary)) {
        output.write(payload);
        output.flush();
        // Data is synced before the rename, so the snapshot name never points at unwritten
        // content.
        output.getFD().sync();
      }
      Os.rename(
          temporary.getAbsolutePath(),
          new File(directory, SNAPSHOT).getAbsolutePath());
    } finally {
      // After a successful rename the temp file no longer exists, so this only cleans up after a
      // failure.
      if (temporary.exists() && !temporary.delete()) {
        Log.w(TAG, "Unable to remove policy snapshot temporary file");
      }
    }
  }
}
