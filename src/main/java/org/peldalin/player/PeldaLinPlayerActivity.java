/*
 * Extends the Kivy PythonActivity and layers a full-size native ChannelBrowserController over its
 * content. It records lifecycle events to DiagnosticsJournal and forwards resume, pause and focus
 * to the controller. A static weak reference to the live instance lets showNativeBrowser check
 * that a usable host exists. Key events reach the controller first. Back, Escape and Delete then
 * collapse into one KEYCODE_BACK down/up pair per physical press for the superclass, and a pending
 * selection handoff can absorb the whole press.
 */
package org.peldalin.player;

import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.FrameLayout;

import java.lang.ref.WeakReference;

import org.json.JSONObject;
import org.kivy.android.PythonActivity;

public final class PeldaLinPlayerActivity extends PythonActivity implements UiInactivityCoordinator.Host {
    private static final String TAG = "PeldaLinBack";
    /**
     * A weak reference, so this static never keeps a destroyed activity alive; onDestroy clears it
     * only if it still points at that instance.
     */
    private static WeakReference<PeldaLinPlayerActivity> activeActivity = new WeakReference<>(null);
    private FrameLayout nativeBrowserRoot;
    private ChannelBrowserController nativeBrowserController;
    /**
     * backKeyDown is true between an accepted down and its up. backHandledByHandoff marks a press
     * that a handoff cancel consumed, so its up is swallowed as well.
     */
    private boolean backKeyDown;
    private boolean backHandledByHandoff;

    static boolean showNativeBrowser(String title, String address) {
        PeldaLinPlayerActivity host = activeActivity.get();
        if (host == null || host.isFinishing() || host.isDestroyed()) return false;
        return ChannelBrowserController.showHost(title, address);
    }

    @SuppressWarnings("deprecation")
    private static KeyEvent canonicalBackEvent(KeyEvent event) {
        // The event is rebuilt with KEYCODE_BACK, keeping the times, action, repeat count, meta
        // state, device, scan code, flags and source, so Kivy sees a normal back key.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) return event;
        return new KeyEvent(event.getDownTime(), event.getEventTime(), event.getAction(),
            KeyEvent.KEYCODE_BACK, event.getRepeatCount(), event.getMetaState(),
            event.getDeviceId(), event.getScanCode(), event.getFlags(), event.getSource());
    }

    /** Complete the whole Kivy-quirk BACK cycle outside the remote's event stream. */
    private void dispatchFrameworkBackCycle() {
        // Skipped while a physical back press is in progress, so a synthetic pair never
        // interleaves with it.
        if (backKeyDown) return;
        if (ChannelBrowserActivity.cancelSelectionHandoff(this)) return;
        long now = SystemClock.uptimeMillis();
        // Dispatched to super so that this class's own alias and repeat filtering is bypassed;
        // both events share one timestamp and a repeat count of 0.
        super.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN,
            KeyEvent.KEYCODE_BACK, 0));
        super.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP,
            KeyEvent.KEYCODE_BACK, 0));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The journal is initialised before the first record, and these steps run before
        // super.onCreate, ahead of PythonActivity's own startup.
        DiagnosticsJournal.initialize(this);
        DiagnosticsJournal.record(this, "activity_create", fields(
            "activity", "host",
            "restored", savedInstanceState != null));
        PrivatePayloadInstaller.ensureCurrent(this);
        ColdLaunchRuntime.prepare(this, savedInstanceState);
        super.onCreate(savedInstanceState);
        UiTaskController.registerHostActivity(this);
        activeActivity = new WeakReference<>(this);
        nativeBrowserRoot = new FrameLayout(this);
        nativeBrowserRoot.setLayoutParams(new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // addContentView stacks the match-parent root on top of the content PythonActivity already
        // set.
        addContentView(nativeBrowserRoot, nativeBrowserRoot.getLayoutParams());
        nativeBrowserController = new ChannelBrowserController(this, nativeBrowserRoot, true);
        AndroidSystemPolicy.capture(this, "created");
    }

    @Override
    protected void onDestroy() {
        DiagnosticsJournal.record(this, "activity_destroy", fields(
            "activity", "host",
            "finishing", isFinishing(),
            "changing_configurations", isChangingConfigurations()));
        // A destroy that is neither a finish nor a configuration change while the native browser
        // is active is flagged through NativeBrowserSettings.
        if (!isFinishing() && !isChangingConfigurations()
            && ChannelBrowserController.isNativeBrowserActive()) {
            NativeBrowserSettings.markHostDestroyed(this);
        }
        // A clean stop is recorded only when the activity is really finishing.
        if (isFinishing() && !isChangingConfigurations()) DiagnosticsJournal.cleanStop(this);
        if (nativeBrowserController != null) {
            nativeBrowserController.release();
            nativeBrowserController = null;
        }
        if (activeActivity.get() == this) activeActivity.clear();
        UiTaskController.unregisterHostActivity(this);
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        DiagnosticsJournal.record(this, "activity_start",
            fields("activity", "host"));
    }

    @Override
    protected void onResume() {
        super.onResume();
        DiagnosticsJournal.record(this, "activity_resume",
            fields("activity", "host"));
        // Registered on resume and unregistered on pause, so inactivity tracking covers only the
        // foreground period.
        UiInactivityCoordinator.register(this, this);
        if (nativeBrowserController != null) nativeBrowserController.onResume();
        AndroidSystemPolicy.capture(this, "resumed");
    }

    @Override
    protected void onPause() {
        DiagnosticsJournal.record(this, "activity_pause",
            fields("activity", "host"));
        UiInactivityCoordinator.unregister(this);
        if (nativeBrowserController != null) nativeBrowserController.onPause();
        super.onPause();
    }

    @Override
    protected void onStop() {
        DiagnosticsJournal.record(this, "activity_stop",
            fields("activity", "host"));
        super.onStop();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Every key, including those swallowed below, counts as user interaction.
        UiInactivityCoordinator.noteInteraction(this);
        if (nativeBrowserController != null
            && nativeBrowserController.dispatchKeyEvent(event)) return true;
        if (!isBackAlias(event.getKeyCode())) return super.dispatchKeyEvent(event);
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            // Only the first down of a press is forwarded; repeats and extra downs still return
            // true so they go no further.
            if (event.getRepeatCount() <= 0 && !backKeyDown) {
                backKeyDown = true;
                if (ChannelBrowserActivity.cancelSelectionHandoff(this)) {
                    backHandledByHandoff = true;
                    return true;
                }
                super.dispatchKeyEvent(canonicalBackEvent(event));
            }
            return true;
        }
        if (event.getAction() == KeyEvent.ACTION_UP) {
            // An up without a matching accepted down is swallowed.
            if (!backKeyDown) return true;
            backKeyDown = false;
            if (backHandledByHandoff) {
                backHandledByHandoff = false;
                return true;
            }
            super.dispatchKeyEvent(canonicalBackEvent(event));
            return true;
        }
        // Any other action, such as ACTION_MULTIPLE, resets the press state and is consumed.
        backKeyDown = false;
        return true;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        DiagnosticsJournal.trace(this, "window_focus",
            fields("activity", "host",
                "has_focus", hasFocus));
        // Losing focus resets the press state, so an up delivered elsewhere cannot block the next
        // back press.
        if (!hasFocus) backKeyDown = false;
        if (nativeBrowserController != null) nativeBrowserController.onWindowFocusChanged(hasFocus);
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    public void onBackPressed() {
        // While the native browser is visible it handles back itself; otherwise a synthetic
        // down/up pair goes to Kivy.
        if (nativeBrowserController != null && nativeBrowserController.isVisible()) {
            nativeBrowserController.handleBackRequest();
            return;
        }
        Log.d(TAG, "Forwarding framework back fallback to Kivy");
        dispatchFrameworkBackCycle();
    }

    private static JSONObject fields(Object... values) {
        JSONObject object = new JSONObject();
        try {
            // Arguments are read as key/value pairs, and an odd trailing value is ignored; if put
            // throws, the pairs added so far are kept.
            for (int index = 0; index + 1 < values.length; index += 2) {
                object.put(String.valueOf(values[index]), values[index + 1]);
            }
        } catch (Exception ignored) {
            // Diagnostics must never affect UI routing.
        }
        return object;
    }

    private static boolean isBackAlias(int keyCode) {
        // Escape and Delete are treated as aliases of Back.
        return keyCode == KeyEvent.KEYCODE_BACK
            || keyCode == KeyEvent.KEYCODE_ESCAPE
            || keyCode == KeyEvent.KEYCODE_DEL;
    }

    @Override
    public void stopPlaybackForInactivity() {
        // Intentionally empty for the host activity.
    }
}
