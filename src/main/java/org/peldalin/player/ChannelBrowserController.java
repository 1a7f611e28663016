/*
 * Drives a TV channel-browser overlay that runs either embedded in a host activity, where it
 * starts hidden, or in its own standalone activity. Static weak references keep the newest
 * controller of each kind, so static entry points can parse a menu, check its generation and post
 * applyMenu to the UI thread. Choosing a channel, information or update sets a static handoff
 * flag, which the player side reads and clears through the consume and complete methods. Control
 * then returns to the player, either by hiding the overlay or by bringing PeldaLinPlayerActivity
 * to the front. Keys are split three ways: back aliases go to a double-press exit policy, confirm
 * keys go through ConfirmKeyPolicy with a long-press timer, and everything else goes to the
 * channel list panel.
 */
package org.peldalin.player;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

final class ChannelBrowserController {
    static final String EXTRA_MENU = "channel_menu";
    static final String EXTRA_GENERATION = "channel_menu_generation";
    /**
     * 512 * 1024 = 524,288 characters. saveState skips saving a larger encoding, and restoreState
     * rejects one, which keeps the saved Bundle bounded.
     */
    static final int MAX_MENU_STATE_CHARS = 512 * 1024;

    static final String STATE_MENU = "browser.menu";
    static final String STATE_GENERATION = "browser.generation";
    static final String STATE_FOCUSED_CHANNEL = "browser.focused_channel";
    static final String STATE_FOCUS_TARGET = "browser.focus_target";
    static final String STATE_OPTIONS = "browser.options";

    /**
     * These values are stored under STATE_FOCUS_TARGET to record which view held focus, and
     * restoreFocus maps them back to views.
     */
    private static final int FOCUS_CHANNEL = 0;
    private static final int FOCUS_INFORMATION = 1;
    private static final int FOCUS_UPDATE = 2;
    private static final String EXIT_HINT_TEXT = "Naciśnij Back ponownie, aby zamknąć aplikację";

    /**
     * The handoff flags are static and volatile so they can be read from outside this instance.
     * The consume methods read and clear the information and update flags under the class lock.
     */
    private static volatile boolean informationHandoffPending;
    private static volatile boolean updateHandoffPending;
    private static volatile boolean selectionHandoffPending;
    /**
     * Holds the generation whose pending channel start was cancelled. onSelectIndex resets it to
     * "", and isSelectionHandoffCancelled never matches an empty generation.
     */
    private static volatile String cancelledSelectionGeneration = "";
    /**
     * Read and written under the ChannelBrowserController.class lock in setAvailableUpdate,
     * refreshUpdateButton and the update click listener.
     */
    private static boolean updateEnabled;
    private static String updateLabel = "";
    /**
     * There is one slot per mode. Each constructor overwrites the slot for its mode, so only the
     * newest instance of each kind is reachable, and the weak reference does not keep a finished
     * activity alive.
     */
    private static WeakReference<ChannelBrowserController> activityController =
            new WeakReference<>(null);
    private static WeakReference<ChannelBrowserController> hostController =
            new WeakReference<>(null);

    private final Activity activity;
    private final FrameLayout rootView;
    private final boolean embedded;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ConfirmKeyPolicy confirmKeyPolicy = new ConfirmKeyPolicy();
    /**
     * Runs after the long-press timeout if the confirm key has not been released, and applies the
     * long-press action.
     */
    private final Runnable confirmLongPressTask = () -> applyConfirmAction(
            confirmKeyPolicy.onLongPress());

    private ChannelListPanel channelListPanel;
    private Button informationButton;
    private Button updateButton;
    private ChannelMenuConfig channelMenu;
    private TvContextMenu optionsMenu;
    /**
     * Elapsed-realtime deadline for a second back press to exit; 0 means exit is not armed.
     */
    private long backArmedUntilMs;
    /**
     * Set on the first back DOWN and cleared on any later non-DOWN back event, so holding the key
     * calls handleBackRequest only once.
     */
    private boolean backKeyDown;
    private boolean released;

    /**
     * The information button is added to rootView after the panel is built. An embedded controller
     * registers as host and stays hidden until applyMenu makes the root visible.
     */
    ChannelBrowserController(Activity activity, FrameLayout rootView, boolean embedded) {
        this.activity = activity;
        this.rootView = rootView;
        this.embedded = embedded;
        createChannelListPanel();
        createInformationButton();
        if (embedded) {
            hostController = new WeakReference<>(this);
            rootView.setVisibility(View.GONE);
        } else {
            activityController = new WeakReference<>(this);
        }
    }

    /**
     * Throws IllegalArgumentException if the expected generation is empty or differs from the
     * parsed menu's own generation. For example, an expected "7" against a menu carrying "8"
     * fails, so an out-of-date menu is never shown.
     */
    static ChannelMenuConfig parseMenu(String generation, String encoded) {
        if (TextUtils.isEmpty(generation)) {
            throw new IllegalArgumentException("E_CHANNEL_BROWSER_GENERATION");
        }
        ChannelMenuConfig menu = ChannelMenuConfig.parse(encoded);
        if (!generation.equals(menu.generation)) {
            throw new IllegalArgumentException("E_CHANNEL_BROWSER_GENERATION");
        }
        return menu;
    }

    /**
     * Targets only the embedded controller and returns false if none is registered or it is
     * released. Parse errors reach the caller, and parsing happens on the calling thread while
     * applying is posted to the UI thread.
     */
    static boolean showHost(String generation, String encoded) {
        ChannelBrowserController controller = hostController.get();
        if (controller == null || controller.released) {
            return false;
        }
        ChannelMenuConfig menu = parseMenu(generation, encoded);
        controller.activity.runOnUiThread(() -> controller.applyMenu(menu));
        return true;
    }

    /**
     * Unlike showHost, swallows any parse failure and returns false. It sends the menu to
     * activeController, which may be the embedded or the standalone instance.
     */
    static boolean installMenu(String generation, String encoded) {
        final ChannelMenuConfig menu;
        try {
            menu = parseMenu(generation, encoded);
        } catch (Throwable ignored) {
            return false;
        }
        ChannelBrowserController controller = activeController();
        if (controller == null || controller.released) {
            return false;
        }
        controller.activity.runOnUiThread(() -> controller.applyMenu(menu));
        return true;
    }

    static boolean isSelectionHandoffPending() {
        return selectionHandoffPending;
    }

    static void completeSelectionHandoff() {
        selectionHandoffPending = false;
    }

    /**
     * Succeeds only with a pending selection, an active controller holding a menu, and a
     * successful write of a cancel command for that menu's generation. selectionHandoffPending
     * itself stays set; the cancel is visible through isSelectionHandoffCancelled.
     */
    static boolean cancelSelectionHandoff(Activity caller) {
        if (!selectionHandoffPending) {
            return false;
        }
        ChannelBrowserController controller = activeController();
        ChannelMenuConfig menu = controller == null ? null : controller.channelMenu;
        if (menu == null
                || !PlayerStateStore.writeBrowserCancelCommand(caller, menu.generation)) {
            return false;
        }
        cancelledSelectionGeneration = menu.generation;
        return true;
    }

    static boolean isSelectionHandoffCancelled(String generation) {
        return !TextUtils.isEmpty(generation)
                && generation.equals(cancelledSelectionGeneration);
    }

    /**
     * The synchronized read-and-clear reports a pending handoff as true at most once among callers
     * that hold the lock.
     */
    static synchronized boolean consumeInformationHandoff() {
        boolean pending = informationHandoffPending;
        informationHandoffPending = false;
        return pending;
    }

    static synchronized boolean consumeUpdateHandoff() {
        boolean pending = updateHandoffPending;
        updateHandoffPending = false;
        return pending;
    }

    /**
     * A null label becomes "", and refreshUpdateButton hides the button for an empty label. A
     * refresh is posted to every live controller; released ones return early in
     * refreshUpdateButton.
     */
    static synchronized void setAvailableUpdate(String label, boolean enabled) {
        updateLabel = label == null ? "" : label;
        updateEnabled = enabled;
        ChannelBrowserController standaloneController = activityController.get();
        ChannelBrowserController embeddedController = hostController.get();
        if (standaloneController != null) {
            standaloneController.activity.runOnUiThread(
                    standaloneController::refreshUpdateButton);
        }
        if (embeddedController != null) {
            embeddedController.activity.runOnUiThread(
                    embeddedController::refreshUpdateButton);
        }
    }

    /**
     * A standalone browser has its whole activity finished, while an embedded overlay is only
     * hidden. Both can happen in one call.
     */
    static void finishActive() {
        ChannelBrowserController standaloneController = activityController.get();
        if (standaloneController != null && !standaloneController.released) {
            standaloneController.activity.runOnUiThread(standaloneController.activity::finish);
        }
        ChannelBrowserController embeddedController = hostController.get();
        if (embeddedController != null && !embeddedController.released) {
            embeddedController.activity.runOnUiThread(embeddedController::hide);
        }
    }

    static boolean isNativeBrowserActive() {
        ChannelBrowserController controller = activeController();
        return controller != null && controller.isVisible();
    }

    /**
     * Prefers a visible embedded controller, then a visible standalone one. If neither is visible
     * it falls back to the embedded one, which may be hidden or null, so installMenu with no
     * visible browser opens the host overlay when one exists.
     */
    private static ChannelBrowserController activeController() {
        ChannelBrowserController host = hostController.get();
        if (host != null && host.isVisible()) {
            return host;
        }
        ChannelBrowserController standalone = activityController.get();
        return standalone != null && standalone.isVisible() ? standalone : host;
    }

    /**
     * Must run on the UI thread. The panel gets its data before it is shown and resumed. The
     * buttons are raised afterwards so they stay above the panel's views.
     */
    void applyMenu(ChannelMenuConfig menu) {
        if (released) {
            return;
        }
        channelMenu = menu;
        channelListPanel.updateMenu(menu);
        rootView.setVisibility(View.VISIBLE);
        channelListPanel.show();
        channelListPanel.onHostResume();
        if (informationButton != null) {
            informationButton.bringToFront();
        }
        refreshUpdateButton();
    }

    /**
     * Returns false without side effects for missing, empty or oversized entries, but parse errors
     * from parseMenu propagate. Focus restore is posted to rootView so it runs after the new menu
     * has been applied to the views.
     */
    boolean restoreState(Bundle state) {
        if (state == null) {
            return false;
        }
        String generation = state.getString(STATE_GENERATION, "");
        String encoded = state.getString(STATE_MENU, "");
        if (TextUtils.isEmpty(generation)
                || TextUtils.isEmpty(encoded)
                || encoded.length() > MAX_MENU_STATE_CHARS) {
            return false;
        }
        applyMenu(parseMenu(generation, encoded));
        // -1 means no channel index was saved; restoreFocus then falls back to focusing the
        // channel list as a whole.
        int focusedIndex = state.getInt(STATE_FOCUSED_CHANNEL, -1);
        int focusedTarget = state.getInt(STATE_FOCUS_TARGET, FOCUS_CHANNEL);
        int[] optionIndices = state.getIntArray(STATE_OPTIONS);
        rootView.post(() -> restoreFocus(focusedTarget, focusedIndex, optionIndices));
        return true;
    }

    /**
     * Saves nothing without a menu. If the encoding is over the limit the whole save is skipped,
     * so restoreState later finds no generation and returns false.
     */
    void saveState(Bundle state) {
        if (channelMenu == null) {
            return;
        }
        String encoded = channelMenu.encodeWithCurrentIndex(channelMenu.currentIndex);
        if (encoded.length() > MAX_MENU_STATE_CHARS) {
            return;
        }
        state.putString(STATE_GENERATION, channelMenu.generation);
        state.putString(STATE_MENU, encoded);
        state.putInt(STATE_FOCUSED_CHANNEL,
                channelListPanel == null ? -1 : channelListPanel.focusedChannelIndex());
        // Priority is the information button, then the update button, otherwise the channel list.
        state.putInt(STATE_FOCUS_TARGET, informationButton != null
                && informationButton.hasFocus()
                ? FOCUS_INFORMATION
                : updateButton != null && updateButton.hasFocus()
                ? FOCUS_UPDATE : FOCUS_CHANNEL);
        // Option indices are saved only while the options menu is showing; without them
        // restoreFocus reopens nothing.
        if (optionsMenu != null && optionsMenu.isShowing()) {
            state.putIntArray(STATE_OPTIONS, optionsMenu.snapshot().selectedIndices);
        }
    }

    /**
     * The update button is refocused only if it is still visible and enabled now. Otherwise focus
     * goes to the saved channel index, or to the list in general if that index cannot be focused.
     * The options menu is reopened only with non-empty saved indices and a channel index of 0 or
     * more.
     */
    private void restoreFocus(int focusedTarget, int focusedIndex, int[] optionIndices) {
        if (focusedTarget == FOCUS_INFORMATION && informationButton != null) {
            informationButton.requestFocus();
        } else if (focusedTarget == FOCUS_UPDATE
                && updateButton != null
                && updateButton.getVisibility() == View.VISIBLE
                && updateButton.isEnabled()) {
            updateButton.requestFocus();
        } else if (channelListPanel != null && !channelListPanel.focusChannelIndex(focusedIndex)) {
            channelListPanel.focusChannels();
        }
        if (optionIndices != null && optionIndices.length > 0 && focusedIndex >= 0
                && channelMenu != null) {
            optionsMenu = NativeOptionsMenu.show(
                    activity,
                    channelMenu,
                    focusedIndex,
                    new TvContextMenu.State(optionIndices));
        }
    }

    /**
     * The button is 56x52 dp at the top-right with a 16 dp right margin. The update button's 80 dp
     * right margin is 16 + 56 + an 8 dp gap, which places it just to the left.
     */
    private void createInformationButton() {
        informationButton = new Button(activity);
        informationButton.setId(View.generateViewId());
        informationButton.setText("I");
        informationButton.setContentDescription("Informacje");
        informationButton.setFocusable(true);
        informationButton.setFocusableInTouchMode(true);
        informationButton.setMinWidth(dp(52));
        informationButton.setMinHeight(dp(52));
        informationButton.setOnClickListener(view -> openInformation());
        FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(
                dp(56),
                dp(52));
        layout.gravity = Gravity.TOP | Gravity.END;
        layout.topMargin = dp(12);
        layout.rightMargin = dp(16);
        rootView.addView(informationButton, layout);
    }

    /**
     * Creates the update button lazily on the first call. Label and enabled state are read
     * together under the class lock. Left focus from the information button leads to the update
     * button only while it is visible and enabled; otherwise it is NO_ID.
     */
    private void refreshUpdateButton() {
        if (released) {
            return;
        }
        if (updateButton == null) {
            updateButton = new Button(activity);
            updateButton.setId(View.generateViewId());
            updateButton.setFocusable(true);
            // The check-and-set under the class lock ignores clicks while updates are disabled or
            // a handoff is already pending, so repeated clicks start only one handoff.
            updateButton.setOnClickListener(view -> {
                synchronized (ChannelBrowserController.class) {
                    if (!updateEnabled || updateHandoffPending) {
                        return;
                    }
                    updateHandoffPending = true;
                }
                resetBackExit();
                resumePythonHost();
            });
            FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(
                    dp(310),
                    dp(52));
            layout.gravity = Gravity.TOP | Gravity.END;
            layout.topMargin = dp(12);
            layout.rightMargin = dp(80);
            rootView.addView(updateButton, layout);
        }
        synchronized (ChannelBrowserController.class) {
            updateButton.setText(updateLabel);
            updateButton.setContentDescription("Aktualizacja: " + updateLabel);
            updateButton.setEnabled(updateEnabled);
            updateButton.setVisibility(TextUtils.isEmpty(updateLabel)
                    ? View.GONE : View.VISIBLE);
        }
        informationButton.setNextFocusLeftId(
                updateButton.getVisibility() == View.VISIBLE && updateButton.isEnabled()
                        ? updateButton.getId() : View.NO_ID);
        updateButton.setNextFocusRightId(informationButton.getId());
        updateButton.bringToFront();
    }

    private void openInformation() {
        resetBackExit();
        informationHandoffPending = true;
        resumePythonHost();
    }

    /**
     * Wires the panel's callbacks. The focus-playback and viewport callbacks are deliberately
     * empty in browser mode.
     */
    private void createChannelListPanel() {
        channelListPanel = new ChannelListPanel(
                activity,
                rootView,
                handler,
                ChannelListPanel.Mode.CHANNEL_BROWSER,
                ChannelPanelConfig.load(activity),
                new ChannelListPanel.Callbacks() {
                    @Override
                    public boolean onSelectIndex(int index) {
                        // The channel command must be written first. If there is no menu or the
                        // write fails, the method returns false and no handoff flags change.
                        boolean written = channelMenu != null
                                && PlayerStateStore.writeBrowserChannelCommand(
                                activity,
                                channelMenu.generation,
                                index);
                        if (!written) {
                            return false;
                        }
                        // A successful write clears any information handoff and any earlier
                        // cancel, then marks a selection pending.
                        informationHandoffPending = false;
                        cancelledSelectionGeneration = "";
                        selectionHandoffPending = true;
                        resumePythonHost();
                        return true;
                    }

                    @Override
                    public void onInteraction() {
                        resetBackExit();
                    }

                    @Override
                    public void onFocusPlaybackRequested() {
                    }

                    @Override
                    public void onViewportChanged(ChannelListPanel.PipViewport viewport) {
                    }
                },
                EpgOverlayRepository::load,
                EpgOverlayRepository::loadCurrentPrograms);
    }

    /**
     * After the diagnostics record, an embedded overlay just hides itself. A standalone browser
     * brings the player activity forward with REORDER_TO_FRONT and SINGLE_TOP, which reuses an
     * existing instance instead of stacking a new one.
     */
    private void resumePythonHost() {
        DiagnosticsJournal.record(activity, "resume_python_host", fields(
                "activity", embedded ? "host_overlay" : "channel_browser"));
        if (embedded) {
            hide();
            return;
        }
        Intent resume = new Intent(activity, PeldaLinPlayerActivity.class);
        resume.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivity(resume);
    }

    /**
     * Returns false while not visible so the host handles the key. Every event counts as user
     * activity, and the first DOWN of each key is traced.
     */
    boolean dispatchKeyEvent(KeyEvent event) {
        if (!isVisible()) {
            return false;
        }
        UiInactivityCoordinator.noteInteraction(activity);
        int keyCode = event.getKeyCode();
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
            DiagnosticsJournal.trace(activity, "accepted_key", fields(
                    "activity", embedded ? "host_overlay" : "channel_browser",
                    "key_code", keyCode));
        }
        // Back, Escape and Delete all act as back. Every action of these keys is consumed, but
        // only an initial DOWN while the key is not already held triggers handleBackRequest.
        if (isBackAlias(keyCode)) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (event.getRepeatCount() <= 0 && !backKeyDown) {
                    backKeyDown = true;
                    handleBackRequest();
                }
                return true;
            }
            if (event.getAction() == KeyEvent.ACTION_UP) {
                backKeyDown = false;
                return true;
            }
            backKeyDown = false;
            return true;
        }
        // These bridges link the top buttons to the list. Up on the first channel jumps to the
        // information button. Down from either button returns to the channels only if
        // focusChannels succeeds; otherwise the key falls through.
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
            resetBackExit();
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP && channelListPanel.isFirstChannelFocused()) {
                informationButton.requestFocus();
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN
                    && (informationButton.hasFocus()
                    || (updateButton != null && updateButton.hasFocus()))
                    && channelListPanel.focusChannels()) {
                return true;
            }
        }
        if (isConfirmKey(keyCode)) {
            return handleConfirmEvent(event);
        }
        return channelListPanel.handleKeyEvent(event, activity.getCurrentFocus());
    }

    /**
     * The first DOWN (re)starts the long-press timer with the system timeout, so the long press is
     * applied from the timer whether or not repeat events arrive. UP cancels the timer and takes
     * the policy's action, and any other action cancels and resets. Confirm keys are always
     * consumed.
     */
    private boolean handleConfirmEvent(KeyEvent event) {
        final ConfirmKeyPolicy.Action action;
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            action = confirmKeyPolicy.onDown(
                    ConfirmKeyPolicy.Context.CHANNEL_BROWSER,
                    event.getRepeatCount(),
                    event.isLongPress());
            if (event.getRepeatCount() == 0) {
                handler.removeCallbacks(confirmLongPressTask);
                handler.postDelayed(
                        confirmLongPressTask,
                        ViewConfiguration.getLongPressTimeout());
            }
        } else if (event.getAction() == KeyEvent.ACTION_UP) {
            handler.removeCallbacks(confirmLongPressTask);
            action = confirmKeyPolicy.onUp();
        } else {
            handler.removeCallbacks(confirmLongPressTask);
            confirmKeyPolicy.reset();
            return true;
        }
        applyConfirmAction(action);
        return true;
    }

    /**
     * Select goes first to a focused update button, then to a focused information button, and
     * otherwise to the panel's focused channel. The context menu opens only for a focused channel
     * with a menu loaded and no options menu already showing.
     */
    private void applyConfirmAction(ConfirmKeyPolicy.Action action) {
        if (action == ConfirmKeyPolicy.Action.SELECT_CHANNEL) {
            if (updateButton != null && updateButton.hasFocus()) {
                updateButton.performClick();
            } else if (informationButton.hasFocus()) {
                informationButton.performClick();
            } else {
                channelListPanel.selectFocusedChannel();
            }
        } else if (action == ConfirmKeyPolicy.Action.OPEN_CONTEXT_MENU) {
            int index = channelListPanel.focusedChannelIndex();
            if (index >= 0 && channelMenu != null
                    && (optionsMenu == null || !optionsMenu.isShowing())) {
                optionsMenu = NativeOptionsMenu.show(activity, channelMenu, index);
            }
        }
    }

    /**
     * Cancelling a pending channel start takes precedence over exiting and disarms exit. Otherwise
     * the stored deadline is replaced by the policy's new one: an armed decision shows the hint,
     * and a finish decision ends the UI task.
     */
    void handleBackRequest() {
        if (!isVisible()) {
            return;
        }
        if (cancelSelectionHandoff(activity)) {
            resetBackExit();
            Toast.makeText(activity, "Anulowano uruchamianie kanału",
                    Toast.LENGTH_SHORT).show();
            return;
        }
        BackNavigationPolicy.Decision decision = BackNavigationPolicy.resolveMain(
                false,
                false,
                SystemClock.elapsedRealtime(),
                backArmedUntilMs);
        backArmedUntilMs = decision.armedUntilMs;
        if (decision.action == BackNavigationPolicy.Action.ARM_UI_EXIT) {
            Toast.makeText(activity, EXIT_HINT_TEXT, Toast.LENGTH_SHORT).show();
        } else if (decision.action == BackNavigationPolicy.Action.FINISH_UI) {
            UiTaskController.finishUiTask(activity);
        }
    }

    /**
     * Resumes the panel only while visible, and disarms back exit so an earlier first press does
     * not carry over.
     */
    void onResume() {
        if (!isVisible()) {
            return;
        }
        resetBackExit();
        channelListPanel.onHostResume();
    }

    void onPause() {
        resetBackExit();
        channelListPanel.onHostPause();
    }

    /**
     * Losing window focus clears the held back key, the long-press timer and the confirm state, so
     * a release delivered elsewhere cannot leave them stuck.
     */
    void onWindowFocusChanged(boolean hasFocus) {
        if (!hasFocus) {
            backKeyDown = false;
            handler.removeCallbacks(confirmLongPressTask);
            confirmKeyPolicy.reset();
            resetBackExit();
        }
    }

    /**
     * The panel is paused before the root is hidden. The options menu is dismissed and dropped so
     * it cannot outlive the overlay.
     */
    void hide() {
        if (!isVisible()) {
            return;
        }
        channelListPanel.onHostPause();
        rootView.setVisibility(View.GONE);
        if (optionsMenu != null) {
            optionsMenu.dismiss();
        }
        optionsMenu = null;
        resetBackExit();
    }

    /**
     * All three conditions must hold; after release the panel is null, so the controller never
     * counts as visible.
     */
    boolean isVisible() {
        return !released
                && rootView.getVisibility() == View.VISIBLE
                && channelListPanel != null
                && channelListPanel.isVisible();
    }

    /**
     * Calling this again does nothing. Static references are cleared only if they still point at
     * this instance, so a newer controller registered since stays reachable.
     */
    void release() {
        if (released) {
            return;
        }
        released = true;
        handler.removeCallbacks(confirmLongPressTask);
        if (channelListPanel != null) {
            channelListPanel.release();
        }
        channelListPanel = null;
        informationButton = null;
        updateButton = null;
        if (optionsMenu != null) {
            optionsMenu.dismiss();
        }
        optionsMenu = null;
        if (activityController.get() == this) {
            activityController.clear();
        }
        if (hostController.get() == this) {
            hostController.clear();
        }
    }

    private void resetBackExit() {
        backArmedUntilMs = 0;
    }

    /**
     * Converts dp to pixels with the display density and rounds; at density 1.5, dp(52) = 78 px
     * and dp(12) = 18 px.
     */
    private int dp(int value) {
        return Math.round(
                value * activity.getResources().getDisplayMetrics().density);
    }

    // Builds a JSON object from alternating key/value arguments; a trailing key without value is ignored.
    private static JSONObject fields(Object... entries) {
        // A failing put is swallowed, and whatever pairs were added before the failure are still
        // returned.
        JSONObject fields = new JSONObject();
        try {
            for (int index = 0; index + 1 < entries.length; index += 2) {
                fields.put(String.valueOf(entries[index]), entries[index + 1]);
            }
        } catch (Exception ignored) {
        }
        return fields;
    }

    private static boolean isBackAlias(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_BACK
                || keyCode == KeyEvent.KEYCODE_ESCAPE
                || keyCode == KeyEvent.KEYCODE_DEL;
    }

    private static boolean isConfirmKey(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                || keyCode == KeyEvent.KEYCODE_ENTER
                || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER;
    }
}
