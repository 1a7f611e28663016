/*
 * Runs one main-thread inactivity timer for a single registered activity. The timer restarts on
 * each interaction or settings change. When it elapses it stops playback through the host and then
 * either finishes the UI task or re-arms itself. All state is static and guarded by the class
 * lock, and `register` must come first, because every other call from an activity that is not the
 * registered one is ignored.
 */
package org.peldalin.player;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;

final class UiInactivityCoordinator {
    interface Host {
        void stopPlaybackForInactivity();
    }

    private static final Handler HANDLER = new Handler(Looper.getMainLooper());
    /**
     * Held weakly so the registration does not keep the activity or host alive; once cleared, the
     * identity checks below fail and calls become no-ops.
     */
    private static WeakReference<Activity> activeActivity = new WeakReference<>(null);
    private static WeakReference<Host> activeHost = new WeakReference<>(null);
    private static Runnable timeoutTask;
    /**
     * Incremented by every schedule and by unregister; a timeout only acts if its captured token
     * still equals this value.
     */
    private static int generation;

    private UiInactivityCoordinator() {
    }

    /**
     * Replaces any earlier registration, and scheduling removes the previous activity's pending
     * task.
     */
    static synchronized void register(Activity activity, Host host) {
        activeActivity = new WeakReference<>(activity);
        activeHost = new WeakReference<>(host);
        scheduleLocked(activity);
    }

    static synchronized void unregister(Activity activity) {
        if (activeActivity.get() != activity)
            return;
        // Bumping the generation also defeats a timeout that has already been dequeued and is
        // waiting for the lock.
        generation += 1;
        if (timeoutTask != null)
            HANDLER.removeCallbacks(timeoutTask);
        timeoutTask = null;
        activeActivity.clear();
        activeHost.clear();
    }

    static synchronized void noteInteraction(Activity activity) {
        if (activeActivity.get() != activity)
            return;
        scheduleLocked(activity);
    }

    static synchronized void settingsChanged(Activity activity) {
        if (activeActivity.get() != activity)
            return;
        scheduleLocked(activity);
    }

    /**
     * Callers must hold the class lock. The delay is read from settings on each call, so
     * `settingsChanged` picks up a new timeout. Example: a task captures token 5; an interaction
     * raises the generation to 6 and removes it, and even if it still ran it would return.
     */
    private static void scheduleLocked(Activity activity) {
        int token = ++generation;
        if (timeoutTask != null)
            HANDLER.removeCallbacks(timeoutTask);
        timeoutTask = () -> fire(activity, token);
        HANDLER.postDelayed(timeoutTask, NativeUiSettings.inactivityTimeoutMs(activity));
    }

    private static void fire(Activity activity, int token) {
        Host host;
        NativeUiSettingsPolicy.InactivityAction action;
        // Only the decision data is read under the lock; the host callback and finishing run
        // outside it.
        synchronized (UiInactivityCoordinator.class) {
            if (generation != token || activeActivity.get() != activity
                    || activity.isFinishing() || activity.isDestroyed())
                return;
            timeoutTask = null;
            host = activeHost.get();
            action = NativeUiSettings.inactivityAction(activity);
        }
        if (action == NativeUiSettingsPolicy.InactivityAction.CLOSE_APP) {
            if (host != null)
                host.stopPlaybackForInactivity();
            UiTaskController.finishUiTask(activity);
        } else {
            if (host != null)
                host.stopPlaybackForInactivity();
            // Rechecked because the host callback ran unlocked and may have unregistered or
            // finished the activity.
            synchronized (UiInactivityCoordinator.class) {
                if (activeActivity.get() == activity && !activity.isFinishing()
                        && !activity.isDestroyed())
                    scheduleLocked(activity);
            }
        }
    }
}
