/*
 * Shows the channel menu full-screen through a ChannelBrowserController that is created in
 * onCreate and released in onDestroy, and forwards key, back, focus, resume and pause events to
 * it. launch either hands the menu to the player activity's overlay or starts this activity with
 * the menu in extras. Later launches arrive through onNewIntent and replace the menu in place.
 * Inactivity registration, restart polling and the background-finish schedule are paired across
 * start and end callbacks. If restoring state or applying the first menu throws, control returns
 * to the player activity.
 */
package org.peldalin.player;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import org.json.JSONObject;

public final class ChannelBrowserActivity extends Activity implements UiInactivityCoordinator.Host {
    /**
     * Extra under which the recovery reason travels to PeldaLinPlayerActivity.
     */
    private static final String EXTRA_RECOVERY_REASON = "channel_browser_recovery_reason";

    private FrameLayout rootView;
    private ChannelBrowserController controller;
    /**
     * Stays null below API 33, where no callback is registered.
     */
    private Object backInvokedCallback;

    public static void launch(Context appContext, String menuGeneration, String menuJson) {
        // The menu is parsed before either display path is chosen.
        ChannelBrowserController.parseMenu(menuGeneration, menuJson);
        // The overlay path needs both the settings to allow it, with the system
        // always-finish-activities option as input, and the player activity to accept the menu.
        // Otherwise a separate activity is started.
        if (NativeBrowserSettings.shouldUseHostOverlay(appContext, AndroidSystemPolicy.alwaysFinishActivities(appContext)) &&
                PeldaLinPlayerActivity.showNativeBrowser(menuGeneration, menuJson))
            return;
        Intent intent = new Intent(appContext, ChannelBrowserActivity.class);
        intent.putExtra("channel_menu_generation", menuGeneration);
        intent.putExtra("channel_menu", menuJson);
        // With SINGLE_TOP and REORDER_TO_FRONT, a running instance is brought forward and receives
        // onNewIntent instead of a second copy being created. NEW_TASK is required when starting
        // from a non-activity context.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        if (!(appContext instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        appContext.startActivity(intent);
    }

    public static boolean isSelectionHandoffPending() { return ChannelBrowserController.isSelectionHandoffPending(); }

    public static void completeSelectionHandoff() { ChannelBrowserController.completeSelectionHandoff(); }

    public static boolean cancelSelectionHandoff(Context context) {
        // Returns false without touching the controller when the context is not an Activity.
        return context instanceof Activity && ChannelBrowserController.cancelSelectionHandoff((Activity) context);
    }

    static boolean isSelectionHandoffCancelled(String handoffId) {
        return ChannelBrowserController.isSelectionHandoffCancelled(handoffId);
    }

    public static boolean consumeInformationHandoff() { return ChannelBrowserController.consumeInformationHandoff(); }

    public static boolean consumeUpdateHandoff() { return ChannelBrowserController.consumeUpdateHandoff(); }

    public static void setAvailableUpdate(String version, boolean installAllowed) { ChannelBrowserController.setAvailableUpdate(version, installAllowed); }

    public static void finishActive() { ChannelBrowserController.finishActive(); }

    public static boolean installChannelMenu(String menuGeneration, String menuJson) {
        return ChannelBrowserController.installMenu(menuGeneration, menuJson);
    }

    @Override protected void onCreate(Bundle instanceState) {
        super.onCreate(instanceState);
        DiagnosticsJournal.initialize(this);
        DiagnosticsJournal.record(this, "activity_create", fields("activity", "channel_browser",
            "restored", instanceState != null));
        UiTaskController.startRestartCommandPolling(this);
        registerSystemBackCallback();
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
            View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        rootView = new FrameLayout(this);
        rootView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(rootView);
        controller = new ChannelBrowserController(this, rootView, false);
        try {
            // Saved state takes priority, and the intent's menu is applied only when nothing was
            // restored.
            if (controller.restoreState(instanceState)) {
                DiagnosticsJournal.record(this, "restoration_success", fields("activity", "channel_browser"));
            } else {
                applyIntent(getIntent());
            }
        } catch (Throwable exception) {
            recoverChannelBrowser("E_CHANNEL_BROWSER_STATE_MISSING");
        }
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent returning the newest menu for later lookups.
        setIntent(intent);
        try {
            applyIntent(intent);
        } catch (Throwable ignored) {
            // Keep the active channel list usable after a malformed refresh.
            Toast.makeText(this, "Nie można odświeżyć listy kanałów", Toast.LENGTH_SHORT).show();
        }
    }

    private void applyIntent(Intent intent) {
        controller.applyMenu(ChannelBrowserController.parseMenu(
            intent.getStringExtra("channel_menu_generation"), intent.getStringExtra("channel_menu")));
    }
    
    private void recoverChannelBrowser(String reason) {
        DiagnosticsJournal.record(this, "controlled_recovery", fields(
            "activity", "channel_browser", "reason", reason), true);
        Intent recovery = new Intent(this, PeldaLinPlayerActivity.class);
        recovery.putExtra(EXTRA_RECOVERY_REASON, reason);
        recovery.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(recovery);
        // Finishing after the start removes this activity from the back stack while the player
        // comes forward.
        finish();
    }

    @Override protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // The controller may already be null after onDestroy, so every forwarding call checks for
        // it.
        if (controller != null) controller.saveState(state);
    }

    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        if (controller != null && controller.dispatchKeyEvent(event)) return true;
        return super.dispatchKeyEvent(event);
    }

    /**
     * super is not called, so the system never finishes the activity directly; the controller
     * decides what back does.
     */
    @Override public void onBackPressed() { if (controller != null) controller.handleBackRequest(); }

    @Override protected void onResume() {
        super.onResume();
        DiagnosticsJournal.record(this, "activity_resume", fields("activity", "channel_browser"));
        // Cancels any finish that onStop scheduled when the activity went to the background.
        UiTaskController.cancelPendingFinish(this);
        UiInactivityCoordinator.register(this, this);
        if (controller != null) controller.onResume();
    }

    @Override protected void onPause() {
        DiagnosticsJournal.record(this, "activity_pause", fields("activity", "channel_browser"));
        UiInactivityCoordinator.unregister(this);
        if (controller != null) controller.onPause();
        super.onPause();
    }

    @Override protected void onStop() {
        super.onStop();
        DiagnosticsJournal.record(this, "activity_stop", fields(
            "activity", "channel_browser", "changing_configurations", isChangingConfigurations()));
        // Configuration changes are skipped, so a rotation never schedules a finish.
        if (!isChangingConfigurations()) UiTaskController.scheduleFinishIfBackgrounded(this);
    }

    @Override public void onWindowFocusChanged(boolean hasFocus) {
        if (controller != null) controller.onWindowFocusChanged(hasFocus);
        super.onWindowFocusChanged(hasFocus);
    }

    @Override protected void onDestroy() {
        DiagnosticsJournal.record(this, "activity_destroy", fields("activity", "channel_browser",
            "finishing", isFinishing(), "changing_configurations", isChangingConfigurations()));
        UiTaskController.stopRestartCommandPolling(this);
        unregisterSystemBackCallback();
        // Unregistering and cancelling again covers paths where onPause or onResume left them in
        // place.
        UiInactivityCoordinator.unregister(this);
        UiTaskController.cancelPendingFinish(this);
        if (controller != null) controller.release();
        controller = null;
        super.onDestroy();
    }

    /**
     * Nothing plays here, so the inactivity callback has nothing to stop.
     */
    @Override public void stopPlaybackForInactivity() {}

    private void registerSystemBackCallback() {
        // The back-invoked callback API exists only from API 33; older versions reach
        // onBackPressed instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return;
        backInvokedCallback = StreamPlayerActivity.Api33BackHandler.register(this, () -> {
            if (controller != null) controller.handleBackRequest();
        });
    }

    private void unregisterSystemBackCallback() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && backInvokedCallback != null) {
            StreamPlayerActivity.Api33BackHandler.unregister(this, backInvokedCallback);
            backInvokedCallback = null;
        }
    }

    private static JSONObject fields(Object... values) {
        JSONObject result = new JSONObject();
        try {
            // Reads alternating key/value pairs, so a trailing odd value is dropped. For example,
            // fields("activity","channel_browser","restored",true) gives
            // {"activity":"channel_browser","restored":true}. A failing put ends the loop and the
            // partly filled object is returned.
            for (int index = 0; index + 1 < values.length; index += 2) result.put(String.valueOf(values[index]), values[index + 1]);
        } catch (Exception ignored) {}
        return result;
    }
}
