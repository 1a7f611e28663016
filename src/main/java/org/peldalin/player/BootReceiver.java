/*
 * Handles boot, quick-boot and own-package-replaced broadcasts by asking ServerServiceController
 * to keep the service running. Every received action, including a null one, is written both to
 * logcat and to an app-private append-only file. On package replacement the installed-update
 * cleanup runs before anything else. Any other action is logged as ignored and goes no further.
 */
package org.peldalin.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public final class BootReceiver extends BroadcastReceiver {
    private static final String TAG = "PeldaLin player";
    private static final String LOG_FILE = "boot_receiver.log";
    /**
     * Vendor quick-boot actions have no Intent constant, so they are matched as literals.
     */
    private static final String QUICKBOOT_POWERON = "android.intent.action.QUICKBOOT_POWERON";
    private static final String HTC_QUICKBOOT_POWERON = "com.htc.intent.action.QUICKBOOT_POWERON";

    private static boolean isBootAction(String action) {
        return Intent.ACTION_BOOT_COMPLETED.equals(action) ||
            QUICKBOOT_POWERON.equals(action) ||
            HTC_QUICKBOOT_POWERON.equals(action);
    }

    private static void appendPersistentLog(Context context, String message) {
        String entry = System.currentTimeMillis() + " sdk=" + Build.VERSION.SDK_INT +
            " " + message + "\n";
        // MODE_APPEND keeps earlier entries across runs. The fd sync pushes each entry to storage
        // before the receiver returns. Any failure is only logged, so diagnostics can never break
        // onReceive.
        try (FileOutputStream output = context.openFileOutput(LOG_FILE, Context.MODE_PRIVATE | Context.MODE_APPEND)) {
            output.write(entry.getBytes(StandardCharsets.UTF_8));
            output.getFD().sync();
        } catch (Exception exception) {
            Log.e(TAG, "Unable to persist boot receiver diagnostics", exception);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent yields a null action, which matches no supported action and is logged as
        // ignored.
        String action = intent == null ? null : intent.getAction();
        boolean packageReplaced = Intent.ACTION_MY_PACKAGE_REPLACED.equals(action);
        if (packageReplaced) {
            // Cleanup errors are caught, so the service ensure below still runs after an update.
            try {
                boolean cleaned = UpdateInstaller.completeInstalledUpdate(context);
                Log.i(TAG, "Installed update log cleanup completed=" + cleaned);
            } catch (IOException | RuntimeException e) {
                Log.e(TAG, "Installed update log cleanup failed", e);
            }
        }
        Log.i(TAG, "Lifecycle receiver invoked; action=" + action);
        appendPersistentLog(context, "received action=" + action);
        if (!packageReplaced && !isBootAction(action)) {
            Log.w(TAG, "Ignoring unsupported lifecycle action=" + action);
            appendPersistentLog(context, "ignored unsupported action=" + action);
            return;
        }
        try {
            ServerServiceController.ensureRunning(context);
            String status = ServerServiceController.diagnosticStatus();
            Log.i(TAG, action + " received; service ensure requested; " + status);
            appendPersistentLog(context, "service ensure requested action=" + action + " " + status);
        } catch (RuntimeException exception) {
            Log.e(TAG, "Unable to ensure foreground service after " + action, exception);
            appendPersistentLog(context, "service ensure failed action=" + action +
                " error=" + exception.getClass().getName());
        }
    }
}
