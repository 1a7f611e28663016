/*
 * Shows up to four channels at once in a 2x2 grid of video slots, with a focusable channel list
 * overlaid on the lower-left quarter; Enter on a row opens a chooser that assigns that channel to
 * a slot. Each assignment is written as a command to QuadPipStateStore, and a main-thread poller
 * consumes per-slot results every 150 ms, starting a player from QuadPipMediaFactory for each
 * ready result. Only one slot is audible: left/right move the audio choice, the chosen slot is
 * asked for the full profile and the others are moved to the lower profile. Assignment generations
 * with request ids, plus per-slot profile generations, let late results and callbacks from
 * replaced players be ignored. Leaving the screen writes cancel commands and deletes the session,
 * while a configuration change only drops the local players and rebuilds the slots from saved
 * state.
 */
package org.peldalin.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.UUID;

import org.json.JSONObject;

public final class QuadPipActivity extends Activity implements UiInactivityCoordinator.Host {
    /**
     * Intent extra key under which launch passes the session token that onCreate reads on a first
     * start.
     */
    static final String EXTRA_SESSION_TOKEN = "quadpip_session_token";

    private static final int SLOT_COUNT = 4;
    /**
     * Delay between two runs of pollResults.
     */
    private static final long RESULT_POLL_MS = 150L;
    /**
     * Bundle keys used by onSaveInstanceState and read back in onCreate when the activity is
     * recreated.
     */
    private static final String STATE_SESSION_TOKEN = "quadpip.session_token";
    private static final String STATE_SELECTED_POSITION = "quadpip.selected_position";
    private static final String STATE_CHANNEL_INDICES = "quadpip.channel_indices";
    private static final String STATE_DESIRED_AUDIO_SLOT = "quadpip.desired_audio_slot";
    private static final String[] SLOT_NAMES = new String[] {"PiP1", "PiP2", "PiP3", "PiP4"};

    /**
     * Stores the menu and starting channel as a session and opens the activity with its token; an
     * empty token stops the launch and no activity is started.
     */
    static void launch(final Activity owner, final ChannelMenuConfig menu, final int channelIndex) {
        String token = QuadPipStateStore.createSession(owner, menu, channelIndex);
        if (token.isEmpty()) return;
        Intent intent = new Intent(owner, QuadPipActivity.class);
        intent.putExtra(EXTRA_SESSION_TOKEN, token);
        owner.startActivity(intent);
    }

    /**
     * Main-looper handler that runs the result poller on the same thread as the views and slot
     * arrays it updates.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final FrameLayout[] slotRoots = new FrameLayout[SLOT_COUNT];
    private final PlayerView[] playerViews = new PlayerView[SLOT_COUNT];
    private final TextView[] slotLabels = new TextView[SLOT_COUNT];
    /**
     * The player currently attached to each slot, or null when the slot has none; listeners
     * compare against this to tell whether their player is still the current one.
     */
    private final QuadPipMediaFactory.PreparedPlayer[] prepared = new QuadPipMediaFactory.PreparedPlayer[SLOT_COUNT];
    /**
     * Bumped on every assignment and again by releaseAll, and sent with each command together with
     * requestIds so results of an older assignment fail the attempt check.
     */
    private final int[] assignmentGenerations = new int[SLOT_COUNT];
    private final String[] requestIds = new String[SLOT_COUNT];
    /**
     * Channel index assigned to each slot, -1 for empty; this array is what is saved and replayed
     * on recreation.
     */
    private final int[] channelIndices = new int[] {-1, -1, -1, -1};
    private final QuadPipRetryPolicy.Attempt[] attempts = createAttempts();
    /**
     * Last ready result per slot, kept so the slot can switch profile or take audio without
     * resolving the channel again.
     */
    private final QuadPipStateStore.Result[] resolvedResults = new QuadPipStateStore.Result[SLOT_COUNT];
    /**
     * Bumped whenever a slot's player is replaced or given up; start and failure paths carry the
     * value they were started with and stop if it has moved on.
     */
    private final int[] profileGenerations = new int[SLOT_COUNT];
    /**
     * Whether the slot's current player was built with the lower profile.
     */
    private final boolean[] lowerProfile = new boolean[SLOT_COUNT];
    /**
     * True only after the slot's current player has reached STATE_READY; reset whenever the player
     * is released.
     */
    private final boolean[] playable = new boolean[SLOT_COUNT];

    /**
     * Held in a field so the same Runnable can be removed with removeCallbacks.
     */
    private final Runnable resultPoller = this::pollResults;
    private String sessionToken = "";
    private QuadPipStateStore.Session session;
    private RecyclerView channelList;
    private ChannelAdapter channelAdapter;
    /**
     * Adapter position of the channel row that last had focus, written by the row focus listener.
     */
    private int selectedPosition;
    /**
     * Slot the user wants to hear; -1 when none. It may differ from activeAudioSlot until that
     * slot's player is ready.
     */
    private int desiredAudioSlot = 0;
    /**
     * Slot that is actually audible, or -1; it changes only in completeAudioHandoff, after a
     * release, or when the desired slot is lost.
     */
    private int activeAudioSlot = -1;
    /**
     * True while the desired slot has not yet become active; passed to the volume policy. It
     * starts true because no slot is active on entry.
     */
    private boolean audioTransitionPending = true;
    private AlertDialog slotChooser;
    /**
     * Set once by releaseAll; afterwards assignments, results and player callbacks are all
     * ignored.
     */
    private boolean released;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DiagnosticsJournal.initialize(this);
        DiagnosticsJournal.record(this, "activity_create", fields(
                "activity", "quad_pip", "restored", savedInstanceState != null));
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        // First start reads the token from the intent, a recreation reads it from saved state.
        sessionToken = savedInstanceState == null
                ? getIntent().getStringExtra(EXTRA_SESSION_TOKEN) : savedInstanceState.getString(STATE_SESSION_TOKEN, "");
        session = QuadPipStateStore.readSession(this, sessionToken);
        // Without a session no views are created and the activity finishes; onDestroy then runs
        // releaseAll, which is why that method checks whether the slot views exist.
        if (session == null) {
            DiagnosticsJournal.record(this, "restoration_failure", fields(
                    "activity", "quad_pip", "reason", "missing_session"), true);
            finish();
            return;
        }
        // First start uses the menu's current channel, floored at 0 because positionForIndex
        // returns a negative value for an unknown index. On restore the saved position is clamped
        // into the list, e.g. a saved 12 with 10 channels becomes 9, and an empty list gives 0.
        selectedPosition = savedInstanceState == null ? Math.max(0, session.menu.positionForIndex(session.menu.currentIndex))
                : Math.max(0, Math.min(savedInstanceState.getInt(STATE_SELECTED_POSITION, 0), Math.max(0, session.menu.channels.size() - 1)));
        // Clamped to 0..3, so a saved -1 (no desired slot) comes back as slot 0.
        desiredAudioSlot = savedInstanceState == null ? 0
                : Math.max(0, Math.min(savedInstanceState.getInt(STATE_DESIRED_AUDIO_SLOT, 0), SLOT_COUNT - 1));

        FrameLayout root = new FrameLayout(this);
        // Slots are added before the list, so the list is drawn on top of the third slot, which
        // occupies the same quarter.
        createSlots(root);
        createChannelList(root);
        setContentView(root);
        int[] restored = savedInstanceState == null ? null : savedInstanceState.getIntArray(STATE_CHANNEL_INDICES);
        // Each saved non-negative index is assigned again with a new request; an index no longer
        // in the menu is skipped by assignChannel.
        if (restored != null && restored.length == SLOT_COUNT) {
            for (int slot = 0; slot < SLOT_COUNT; slot++) {
                int channelIndex = restored[slot];
                if (channelIndex >= 0) assignChannel(slot, channelIndex);
            }
        } else {
            // A first start fills only slot 0, with the channel the user came from.
            assignChannel(0, session.menu.currentIndex);
        }
        // The first poll runs right after creation and then keeps rescheduling itself.
        handler.post(resultPoller);
        // Posted so the first layout has bound view holders before focus is requested. That layout
        // gives the first row default focus, which moves selectedPosition, so it is put back here.
        final int initialPosition = selectedPosition;
        channelList.post(() -> {
            selectedPosition = initialPosition;
            focusSelectedChannel(false);
        });
        // With no saved state the event is recorded as restoration_missing, otherwise as
        // restoration_success.
        DiagnosticsJournal.record(this, savedInstanceState == null
                ? "restoration_missing" : "restoration_success", fields(
                "activity", "quad_pip", "session_token_present", !sessionToken.isEmpty()));
    }

    private void createSlots(final FrameLayout root) {
        for (int slot = 0; slot < SLOT_COUNT; slot++) {
            FrameLayout container = new FrameLayout(this);
            // Keep D-pad focus out of the video slots.
            container.setFocusable(false);
            container.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            container.setBackgroundColor(Color.BLACK);
            // Every slot is half the display in each direction: slot 0 top-left, 1 top-right, 2
            // bottom-left, 3 bottom-right. On a 1920x1080 display each is 960x540 and slot 3 sits
            // at margins (960, 540).
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(0, 0);
            params.width = getResources().getDisplayMetrics().widthPixels / 2;
            params.height = getResources().getDisplayMetrics().heightPixels / 2;
            params.leftMargin = slot % 2 == 0 ? 0 : params.width;
            params.topMargin = slot < 2 ? 0 : params.height;
            root.addView(container, params);
            slotRoots[slot] = container;

            PlayerView playerView = new PlayerView(this);
            playerView.setUseController(false);
            playerView.setFocusable(false);
            playerView.setFocusableInTouchMode(false);
            View surface = playerView.getVideoSurfaceView();
            // A SurfaceView is required because DRM playback later calls setSecure on it; any
            // other surface type aborts onCreate here.
            if (!(surface instanceof SurfaceView)) {
                throw new IllegalStateException("QuadPiP requires SurfaceView");
            }
            surface.setFocusable(false);
            container.addView(playerView, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            playerViews[slot] = playerView;

            TextView label = new TextView(this);
            label.setText(SLOT_NAMES[slot] + " — pusty");
            label.setTextColor(Color.WHITE);
            label.setTextSize(15f);
            label.setGravity(Gravity.CENTER_VERTICAL);
            label.setPadding(dp(10), 0, dp(10), 0);
            label.setFocusable(false);
            // A 38dp strip along the top of the slot showing its name and state.
            container.addView(label, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, dp(38), Gravity.TOP));
            slotLabels[slot] = label;
            // No slot is active yet at this point, so every slot starts with the thin grey border.
            updateSlotDecoration(slot);
        }
    }

    private void createChannelList(final FrameLayout root) {
        channelList = new RecyclerView(this);
        channelList.setLayoutManager(new LinearLayoutManager(this));
        channelList.setHasFixedSize(true);
        channelList.setFocusable(true);
        channelList.setFocusableInTouchMode(true);
        // Rows take focus before the list itself; the list only keeps focus when no row can take
        // it.
        channelList.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        channelList.setBackgroundColor(Color.argb(205, 10, 10, 10));
        channelList.setContentDescription("Kanały QuadPiP");
        channelAdapter = new ChannelAdapter(this, session.menu);
        channelList.setAdapter(channelAdapter);
        // Same size as one slot and placed at the lower-left quarter, over slot 2.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                getResources().getDisplayMetrics().widthPixels / 2,
                getResources().getDisplayMetrics().heightPixels / 2);
        params.leftMargin = 0;
        params.topMargin = getResources().getDisplayMetrics().heightPixels / 2;
        root.addView(channelList, params);
    }

    @Override
    public boolean dispatchKeyEvent(final KeyEvent event) {
        // Any key event, including key-ups and repeats, counts as user activity.
        UiInactivityCoordinator.noteInteraction(this);
        // Only the first key-down is traced, so holding a key does not flood the journal.
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
            DiagnosticsJournal.trace(this, "accepted_key", fields(
                    "activity", "quad_pip", "key_code", event.getKeyCode()));
        }
        // Key-ups of the keys handled below are consumed so framework handling, such as
        // onBackPressed on a BACK key-up, does not act a second time.
        if (event.getAction() != KeyEvent.ACTION_DOWN) {
            if (isHandledKey(event.getKeyCode())) return true;
            return super.dispatchKeyEvent(event);
        }
        // Repeats of handled keys are swallowed so holding Enter or left/right does not reopen the
        // chooser or keep cycling audio; other repeats, such as up/down, still reach the list so
        // holding them scrolls.
        if (event.getRepeatCount() > 0) {
            if (isHandledKey(event.getKeyCode()) || super.dispatchKeyEvent(event)) return true;
            return false;
        }
        int keyCode = event.getKeyCode();
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE) {
            handleBack();
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER
                || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) {
            // A chooser that is already showing is left as it is rather than stacking a second
            // one.
            if (slotChooser == null || !slotChooser.isShowing()) showSlotChooser();
            return true;
        }
        // Left and right switch audio between slots instead of moving focus; up and down fall
        // through to the channel list.
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            cycleAudio(-1);
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            cycleAudio(1);
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    private boolean isHandledKey(final int keyCode) {
        return keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER
                || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_LEFT
                || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT || keyCode == KeyEvent.KEYCODE_BACK
                || keyCode == KeyEvent.KEYCODE_ESCAPE;
    }

    @Override
    public void onBackPressed() {
        handleBack();
    }

    private void handleBack() {
        // The first Back closes an open chooser; only a Back with no chooser showing releases
        // everything and closes the activity.
        if (slotChooser != null && slotChooser.isShowing()) {
            slotChooser.dismiss();
        } else {
            releaseAll();
            finish();
        }
    }

    private void showSlotChooser() {
        // Nothing opens without a session or when no row position is known, e.g. -1 from a row
        // that lost its binding.
        if (session == null || selectedPosition < 0 || selectedPosition >= session.menu.channels.size()) return;
        slotChooser = new AlertDialog.Builder(this)
                .setTitle("Wybierz okno")
                .setItems(SLOT_NAMES, (dialog, slot) -> {
                    assignChannel(slot, session.menu.channels.get(selectedPosition).index);
                    dialog.dismiss();
                })
                .setOnCancelListener(dialog -> focusSelectedChannel(false))
                .create();
        // Closing the chooser in any way returns focus to the channel row it was opened from.
        slotChooser.setOnDismissListener(dialog -> focusSelectedChannel(false));
        slotChooser.show();
    }

    private void assignChannel(final int slot, final int channelIndex) {
        // Ignored after release and for an index the menu does not contain.
        if (released || session == null || session.menu.positionForIndex(channelIndex) < 0) return;
        // Replacing the slot meant to carry audio puts the audio change back into pending and
        // reapplies volumes before its player goes away.
        if (slot == desiredAudioSlot) {
            audioTransitionPending = true;
            applyAudioVolumes();
        }
        // The slot is fully cleared first; the new generation and random id then make any result
        // still on its way for the old assignment fail isCurrentAssignment, e.g. generation 3
        // becomes 4 and a late result tagged 3 is dropped.
        releaseSlot(slot);
        assignmentGenerations[slot]++;
        requestIds[slot] = UUID.randomUUID().toString();
        attempts[slot].reset(assignmentGenerations[slot], requestIds[slot]);
        // Set before the write so a failed write can reset it to -1 and leave the slot empty.
        channelIndices[slot] = channelIndex;
        ChannelMenuConfig.Item item = session.menu.channels.get(session.menu.positionForIndex(channelIndex));
        slotLabels[slot].setText(SLOT_NAMES[slot] + " — Łączenie: " + item.title);
        // The command is keyed by the menu generation and slot; if it cannot be written the slot
        // shows a command error and audio is moved elsewhere when this was the desired slot.
        if (!QuadPipStateStore.writeAssignment(this, session.menu.generation, slot,
                assignmentGenerations[slot], channelIndex, requestIds[slot])) {
            slotLabels[slot].setText(SLOT_NAMES[slot] + " — Błąd polecenia");
            channelIndices[slot] = -1;
            handleDesiredAudioUnavailable(slot);
        }
        updateSlotDecoration(slot);
    }

    private void pollResults() {
        // Once released or without a session the poller returns without rescheduling, which ends
        // the polling loop.
        if (released || session == null) return;
        for (int slot = 0; slot < SLOT_COUNT; slot++) {
            // Each slot is checked on every pass; a slot with nothing waiting yields null.
            QuadPipStateStore.Result result = QuadPipStateStore.consumeResult(
                    this, session.menu.generation, slot);
            if (result != null) applyResult(result);
        }
        handler.postDelayed(resultPoller, RESULT_POLL_MS);
    }

    private void applyResult(final QuadPipStateStore.Result result) {
        int slot = result.slot;
        // Results for an assignment that has since been replaced or cancelled are dropped.
        if (!isCurrentAssignment(slot, result)) return;
        if (!result.ready) {
            markUnavailable(slot, "Błąd resolvera");
            return;
        }
        resolvedResults[slot] = result;
        // The ready result is kept and a player started with the profile the policy gives for this
        // slot and the current desired audio slot.
        requestProfile(slot, result, QuadPipProfilePolicy.useLowerProfile(slot, desiredAudioSlot));
    }

    private void requestProfile(final int slot, final QuadPipStateStore.Result result,
                                final boolean useLowerProfile) {
        if (!isCurrentAssignment(slot, result)) return;
        // A slot that already has a player in the requested profile is not restarted; if that
        // player is ready and this is the desired slot, the audio change finishes right away.
        if (prepared[slot] != null && lowerProfile[slot] == useLowerProfile) {
            if (playable[slot] && slot == desiredAudioSlot) completeAudioHandoff(slot);
            return;
        }
        // The old player's position and liveness are read before release so the new player resumes
        // there: live streams jump to the default position, others seek to the saved position.
        boolean wasLive = false;
        long startPosition = 0L;
        if (prepared[slot] != null) {
            startPosition = Math.max(0L, prepared[slot].player.getCurrentPosition());
            wasLive = prepared[slot].player.isCurrentMediaItemLive();
        }
        // Bumped before the old player is released so its pending start or failure handling sees a
        // stale generation.
        profileGenerations[slot]++;
        // Only a full-profile start is registered with the retry policy, which is what later
        // decides whether a failure may fall back to the lower profile.
        if (!useLowerProfile) attempts[slot].beginFullProfileAttempt();
        releaseSlotPlayer(slot);
        startSlotPlayer(slot, result, useLowerProfile, profileGenerations[slot],
                startPosition, wasLive);
    }

    private void startSlotPlayer(final int slot, final QuadPipStateStore.Result result,
                                 final boolean expectedLowerProfile, final int generation,
                                 final long startPosition, final boolean wasLive) {
        // A newer profile request or reassignment made since this call was scheduled turns it into
        // a no-op.
        if (!isCurrentAssignment(slot, result) || generation != profileGenerations[slot]) return;
        QuadPipMediaFactory.PreparedPlayer player = null;
        try {
            player = QuadPipMediaFactory.create(this, result, expectedLowerProfile);
            // For DRM content the window gets FLAG_SECURE and the surface is made secure; nothing
            // in this class clears the window flag again.
            if (player.config.drm != null) {
                View surface = playerViews[slot].getVideoSurfaceView();
                if (!(surface instanceof SurfaceView)) {
                    throw new IllegalStateException("secure SurfaceView required");
                }
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
                ((SurfaceView) surface).setSecure(true);
            }
            final QuadPipMediaFactory.PreparedPlayer attempt = player;
            final int assignmentGeneration = result.assignmentGeneration;
            final String requestId = result.requestId;
            // The listener captured the player and both generations, so events from a player that
            // has since been replaced fail isCurrentProfileAttempt and are ignored.
            attempt.player.addListener(new Player.Listener() {
                @Override
                public void onPlaybackStateChanged(final int playbackState) {
                    if (playbackState != Player.STATE_READY
                            || !isCurrentProfileAttempt(slot, attempt, assignmentGeneration,
                            requestId, generation)) {
                        return;
                    }
                    // The slot becomes playable and its label shows the channel title, with a 540p
                    // marker for the lower profile.
                    playable[slot] = true;
                    slotLabels[slot].setText(SLOT_NAMES[slot] + " — " + result.channelTitle
                            + (expectedLowerProfile ? " (profil 540p)" : ""));
                    // The desired slot takes over audio once it is ready; any other slot only gets
                    // its volume reapplied.
                    if (slot == desiredAudioSlot) completeAudioHandoff(slot);
                    else applyAudioVolumes();
                }

                @Override
                public void onPlayerError(final PlaybackException error) {
                    // Whether this error still matters is checked in handlePlayerFailure.
                    handlePlayerFailure(slot, attempt, result, expectedLowerProfile,
                            generation, error.errorCode, error);
                }
            });
            // Stored before prepare so the listener's identity check against prepared[slot]
            // already matches when the first state change arrives.
            prepared[slot] = attempt;
            lowerProfile[slot] = expectedLowerProfile;
            playable[slot] = false;
            playerViews[slot].setPlayer(attempt.player);
            // Every new player starts muted; the volume policy unmutes it once audio is handed
            // over.
            attempt.player.setVolume(0f);
            slotLabels[slot].setText(SLOT_NAMES[slot]
                    + (expectedLowerProfile ? " — Uruchamianie: profil 540p" : " — Uruchamianie: pełny profil"));
            // Seeks are issued before prepare so playback starts at the restored point.
            if (wasLive) {
                attempt.command("seekToDefaultPosition", "quad_pip_retry_live");
                attempt.player.seekToDefaultPosition();
            } else if (startPosition > 0L) {
                attempt.command("seekTo", "quad_pip_retry_position");
                attempt.player.seekTo(startPosition);
            }
            attempt.command("prepare", "quad_pip_start");
            attempt.player.prepare();
            attempt.command("setPlayWhenReady", "quad_pip_start");
            attempt.player.setPlayWhenReady(true);
        } catch (final Throwable error) {
            // A player that never got stored in prepared is released here; one that did is
            // released by handleSetupFailure through releaseSlotPlayer, so neither is released
            // twice.
            if (player != null && prepared[slot] != player) player.release();
            handleSetupFailure(slot, result, expectedLowerProfile, generation, startPosition, wasLive, error);
        }
    }

    private void handlePlayerFailure(final int slot,
                                     final QuadPipMediaFactory.PreparedPlayer failedPlayer,
                                     final QuadPipStateStore.Result result,
                                     final boolean failedLowerProfile,
                                     final int generation, final int errorCode, final Throwable error) {
        // Errors from a player that has been replaced, or from an older assignment, are ignored.
        if (!isCurrentProfileAttempt(slot, failedPlayer, result.assignmentGeneration,
                result.requestId, generation)) return;
        long startPosition = Math.max(0L, failedPlayer.player.getCurrentPosition());
        boolean wasLive = failedPlayer.player.isCurrentMediaItemLive();
        releaseSlotPlayer(slot);
        // A failure at the full profile may retry once at the lower profile; the same generation
        // is passed on, which still matches because releaseSlotPlayer does not bump it. A
        // lower-profile failure never retries, so there is no loop.
        if (!failedLowerProfile && attempts[slot].shouldRetry(errorCode, error)) {
            startSlotPlayer(slot, result, true, generation, startPosition, wasLive);
        } else {
            markUnavailable(slot, slotErrorText(errorCode, error));
        }
    }

    private void handleSetupFailure(final int slot, final QuadPipStateStore.Result result,
                                    final boolean failedLowerProfile, final int generation,
                                    final long startPosition, final boolean wasLive,
                                    final Throwable error) {
        // Same staleness rule as startSlotPlayer: a newer assignment or profile request wins.
        if (!isCurrentAssignment(slot, result) || generation != profileGenerations[slot]) return;
        releaseSlotPlayer(slot);
        // A setup failure has no playback error code, so -1 is passed to the retry policy.
        if (!failedLowerProfile && attempts[slot].shouldRetry(-1, error)) {
            startSlotPlayer(slot, result, true, generation, startPosition, wasLive);
        } else {
            // Setup failures carry no playback error code.
            markUnavailable(slot, attempts[slot].lowerProfileAttempted() ? "Niedostępny: dekoder" : slotErrorText(-1, error));
        }
    }


    private boolean isCurrentAssignment(final int slot, final QuadPipStateStore.Result result) {
        // Matches the result's assignment generation and request id against the slot's tracker,
        // which assignChannel resets and releaseSlot clears.
        return !released && slot >= 0 && slot < SLOT_COUNT
                && attempts[slot].isCurrent(result.assignmentGeneration, result.requestId);
    }

    private boolean isCurrentProfileAttempt(final int slot,
                                            final QuadPipMediaFactory.PreparedPlayer expectedPlayer,
                                            final int assignmentGeneration,
                                            final String requestId,
                                            final int profileGeneration) {
        // Stricter than isCurrentAssignment: the player must still be the one stored for the slot
        // and the profile generation must not have moved on.
        return !released && slot >= 0 && slot < SLOT_COUNT && prepared[slot] == expectedPlayer
                && profileGeneration == profileGenerations[slot]
                && attempts[slot].isCurrent(assignmentGeneration, requestId);
    }

    private String slotErrorText(final int errorCode, final Throwable error) {
        // Decoder capability failures are checked before the general classification so they get
        // their own message.
        if (PlaybackErrorClassifier.isDecoderCapabilityFailure(errorCode, error)) {
            return "Niedostępny: dekoder";
        }
        // Maps the classifier's error class to a slot message; unknown classes fall back to a
        // general source error.
        String errorClass = PlaybackErrorClassifier.classify(errorCode, error);
        if ("E_NETWORK".equals(errorClass)) return "Błąd sieci/HTTP";
        if ("E_TUNER".equals(errorClass)) return "Brak danych z tunera";
        if ("E_LICENSE".equals(errorClass)) return "Błąd DRM/licencji";
        if ("E_FORMAT".equals(errorClass)) return "Nieobsługiwane źródło";
        return "Błąd źródła";
    }

    private void markUnavailable(final int slot, final String message) {
        // Bumped so any start still in flight for this slot is abandoned; the resolved result is
        // kept, but with no player the slot no longer counts as occupied for cycleAudio.
        profileGenerations[slot]++;
        releaseSlotPlayer(slot);
        slotLabels[slot].setText(SLOT_NAMES[slot] + " — " + message);
        updateSlotDecoration(slot);
        handleDesiredAudioUnavailable(slot);
    }

    private void cycleAudio(final int direction) {
        // A slot counts as occupied when it has a ready result and a player, even if that player
        // is not yet playing.
        boolean[] occupied = new boolean[SLOT_COUNT];
        for (int slot = 0; slot < SLOT_COUNT; slot++) {
            occupied[slot] = resolvedResults[slot] != null && prepared[slot] != null;
        }
        // Cycling starts from the desired slot, or from the audible one when no slot is desired.
        int current = desiredAudioSlot >= 0 ? desiredAudioSlot : activeAudioSlot;
        int target = QuadPipProfilePolicy.nextOccupied(current, direction, occupied);
        // A negative target, meaning no occupied slot was found, leaves audio unchanged.
        if (target >= 0) requestAudioSlot(target);
    }

    private void requestAudioSlot(final int slot) {
        QuadPipStateStore.Result result = resolvedResults[slot];
        // Only a slot with a current ready result can take audio.
        if (result == null || !isCurrentAssignment(slot, result)) return;
        // Already audible at full profile with nothing pending: only the desired slot is recorded
        // and volumes reapplied, with no player restart.
        if (slot == activeAudioSlot && playable[slot] && !lowerProfile[slot]
                && !audioTransitionPending) {
            desiredAudioSlot = slot;
            applyAudioVolumes();
            return;
        }
        int previous = desiredAudioSlot;
        desiredAudioSlot = slot;
        audioTransitionPending = true;
        applyAudioVolumes();
        // A previously desired slot that never became audible is moved back to the lower profile.
        if (previous >= 0 && previous != slot && previous != activeAudioSlot) {
            QuadPipStateStore.Result previousResult = resolvedResults[previous];
            if (previousResult != null) requestProfile(previous, previousResult, true);
        }
        // The target gets the full profile; if it already plays at full profile, requestProfile
        // completes the handoff immediately, otherwise it happens on STATE_READY.
        requestProfile(slot, result, false);
    }

    private void completeAudioHandoff(final int slot) {
        // Only the desired slot, once its player is ready, can become the audible one.
        if (slot != desiredAudioSlot || !playable[slot]) return;
        int previousActive = activeAudioSlot;
        activeAudioSlot = slot;
        audioTransitionPending = false;
        applyAudioVolumes();
        // Every other slot still at full profile is moved to the lower profile once the handoff is
        // done.
        for (int other = 0; other < SLOT_COUNT; other++) {
            if (other == slot) continue;
            QuadPipStateStore.Result result = resolvedResults[other];
            if (result != null && prepared[other] != null && !lowerProfile[other]) {
                requestProfile(other, result, true);
            }
        }
        if (previousActive >= 0 && previousActive != slot) updateSlotDecoration(previousActive);
    }

    private void handleDesiredAudioUnavailable(final int slot) {
        // Only losing the desired slot requires moving audio.
        if (slot != desiredAudioSlot) return;
        audioTransitionPending = false;
        // If another slot is still audible and ready, audio falls back to it; desired is cleared
        // first so requestAudioSlot finds no previous slot to downgrade.
        if (activeAudioSlot >= 0 && activeAudioSlot != slot && playable[activeAudioSlot]) {
            desiredAudioSlot = -1;
            requestAudioSlot(activeAudioSlot);
            return;
        }
        // With no audible fallback, the first other ready slot with a result takes audio; if none
        // exists, only volumes are reapplied with no slot desired or active.
        activeAudioSlot = -1;
        desiredAudioSlot = -1;
        for (int other = 0; other < SLOT_COUNT; other++) {
            if (other != slot && playable[other] && resolvedResults[other] != null) {
                requestAudioSlot(other);
                return;
            }
        }
        applyAudioVolumes();
    }

    private void applyAudioVolumes() {
        for (int slot = 0; slot < SLOT_COUNT; slot++) {
            if (prepared[slot] != null) {
                // Each slot's volume comes from the policy based on the audible slot, the slot's
                // readiness and whether a change is pending.
                prepared[slot].player.setVolume(QuadPipProfilePolicy.volume(
                        slot, activeAudioSlot, playable[slot], audioTransitionPending));
            }
            // Decoration is refreshed for every slot, including empty ones, so the active-audio
            // marker follows activeAudioSlot.
            updateSlotDecoration(slot);
        }
    }

    /**
     * Clears everything about the slot's assignment, unlike releaseSlotPlayer, which only drops
     * the player and keeps the result.
     */
    private void releaseSlot(final int slot) {
        profileGenerations[slot]++;
        releaseSlotPlayer(slot);
        channelIndices[slot] = -1;
        resolvedResults[slot] = null;
        lowerProfile[slot] = false;
        attempts[slot].clear();
    }

    private void releaseSlotPlayer(final int slot) {
        QuadPipMediaFactory.PreparedPlayer old = prepared[slot];
        // The field is cleared and the view detached before the player is released, so callbacks
        // raised during release fail the identity check.
        prepared[slot] = null;
        playable[slot] = false;
        playerViews[slot].setPlayer(null);
        if (old != null) old.release();
        updateAudioAfterRelease(slot);
    }

    private void updateAudioAfterRelease(final int releasedSlot) {
        // If the audible slot lost its player, the first remaining ready slot becomes audible;
        // desiredAudioSlot is not changed here.
        if (activeAudioSlot == releasedSlot) {
            activeAudioSlot = -1;
            for (int slot = 0; slot < SLOT_COUNT; slot++) {
                if (prepared[slot] != null && playable[slot]) {
                    activeAudioSlot = slot;
                    break;
                }
            }
        }
        applyAudioVolumes();
    }

    private void updateSlotDecoration(final int slot) {
        // A fresh border each call: 4dp green for the audible slot, 1dp dark grey otherwise, with
        // a speaker icon on the audible slot's label.
        GradientDrawable border = new GradientDrawable();
        border.setColor(Color.TRANSPARENT);
        border.setStroke(dp(slot == activeAudioSlot ? 4 : 1),
                slot == activeAudioSlot ? Color.GREEN : Color.DKGRAY);
        slotRoots[slot].setForeground(border);
        slotRoots[slot].setContentDescription(SLOT_NAMES[slot]
                + (slot == activeAudioSlot ? ", aktywne audio" : ", audio wyciszone"));
        slotLabels[slot].setCompoundDrawablesWithIntrinsicBounds(0, 0,
                slot == activeAudioSlot ? android.R.drawable.ic_lock_silent_mode_off : 0, 0);
    }

    private void focusSelectedChannel(final boolean smoothScroll) {
        if (channelList == null || channelAdapter == null) return;
        // Scrolling first lets the row get bound; the holder lookup is posted so it runs after
        // that layout.
        if (smoothScroll) channelList.smoothScrollToPosition(selectedPosition);
        else channelList.scrollToPosition(selectedPosition);
        channelList.post(() -> {
            RecyclerView.ViewHolder holder = channelList.findViewHolderForAdapterPosition(selectedPosition);
            // If the row is still not bound, the list itself takes focus.
            if (holder != null) holder.itemView.requestFocus();
            else channelList.requestFocus();
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        DiagnosticsJournal.record(this, "activity_start", fields(
                "activity", "quad_pip"));
    }

    @Override
    protected void onResume() {
        super.onResume();
        DiagnosticsJournal.record(this, "activity_resume", fields(
                "activity", "quad_pip"));
        // Registered only while resumed, paired with the unregister in onPause.
        UiInactivityCoordinator.register(this, this);
    }

    @Override
    protected void onPause() {
        DiagnosticsJournal.record(this, "activity_pause", fields(
                "activity", "quad_pip"));
        UiInactivityCoordinator.unregister(this);
        super.onPause();
    }

    @Override
    public void stopPlaybackForInactivity() {
        // Inactivity ends the screen the same way as Back.
        releaseAll();
        finish();
    }

    @Override
    protected void onStop() {
        // A config change must not cancel the already-open tuner sessions.
        DiagnosticsJournal.record(this, "activity_stop", fields(
                "activity", "quad_pip", "changing_configurations", isChangingConfigurations()));
        // Leaving without a configuration change releases everything and closes the activity, so
        // it never keeps playing in the background.
        if (!isChangingConfigurations()) {
            releaseAll();
            finish();
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        DiagnosticsJournal.record(this, "activity_destroy", fields(
                "activity", "quad_pip", "finishing", isFinishing(),
                "changing_configurations", isChangingConfigurations()));
        UiInactivityCoordinator.unregister(this);
        // On recreation only the local players go and the session stays in the store for the new
        // instance; otherwise releaseAll runs, which returns at once if it already ran.
        if (isChangingConfigurations()) releasePlayersForRecreation();
        else releaseAll();
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(STATE_SESSION_TOKEN, sessionToken);
        outState.putInt(STATE_SELECTED_POSITION, selectedPosition);
        outState.putInt(STATE_DESIRED_AUDIO_SLOT, desiredAudioSlot);
        // A copy of the slot channel indices, from which onCreate reassigns each slot after
        // recreation.
        outState.putIntArray(STATE_CHANNEL_INDICES, channelIndices.clone());
    }

    /**
     * Unlike releaseAll, this does not set released, send cancels or delete the session.
     */
    private void releasePlayersForRecreation() {
        handler.removeCallbacks(resultPoller);
        if (slotChooser != null) slotChooser.dismiss();
        for (int slot = 0; slot < SLOT_COUNT; slot++) releaseSlotPlayer(slot);
    }

    private void releaseAll() {
        // Runs only once; later calls return at once.
        if (released) return;
        released = true;
        handler.removeCallbacks(resultPoller);
        if (slotChooser != null) slotChooser.dismiss();
        if (session != null) {
            // Each slot gets a cancel with a bumped generation and fresh id, so it supersedes any
            // earlier assignment command for that slot.
            for (int slot = 0; slot < SLOT_COUNT; slot++) {
                assignmentGenerations[slot]++;
                QuadPipStateStore.writeCancel(this, session.menu.generation, slot,
                        assignmentGenerations[slot], UUID.randomUUID().toString());
            }
        }
        // Slot views are missing when onCreate finished early without a session.
        for (int slot = 0; slot < SLOT_COUNT; slot++) {
            // Runs after released is set, so callbacks triggered by the release are ignored.
            if (playerViews[slot] != null) releaseSlot(slot);
        }
        QuadPipStateStore.deleteSession(this, sessionToken);
        session = null;
    }

    private int dp(final int value) {
        // Converts dp to pixels, e.g. at density 2.0 dp(38) is 76 pixels.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private static JSONObject fields(final Object... values) {
        JSONObject result = new JSONObject();
        try {
            // Values are read as key/value pairs; an odd trailing value is dropped, e.g.
            // fields("a", 1, "b") gives {"a":1}.
            for (int index = 0; index + 1 < values.length; index += 2) {
                result.put(String.valueOf(values[index]), values[index + 1]);
            }
        } catch (final Exception ignored) {
        }
        return result;
    }

    /**
     * Binds one focusable text row per menu channel and reports the focused row back to the
     * activity.
     */
    private static final class ChannelAdapter extends RecyclerView.Adapter<ChannelAdapter.Holder> {
        private final QuadPipActivity owner;
        private final ChannelMenuConfig menu;
        private final Context context;

        ChannelAdapter(final QuadPipActivity owner, final ChannelMenuConfig menu) {
            this.owner = owner;
            this.menu = menu;
            this.context = owner;
            // Stable ids come from each channel's menu index.
            setHasStableIds(true);
        }

        @Override
        public Holder onCreateViewHolder(final ViewGroup parent, final int viewType) {
            TextView view = new TextView(context);
            view.setFocusable(true);
            view.setFocusableInTouchMode(true);
            view.setTextColor(Color.WHITE);
            view.setTextSize(18f);
            view.setGravity(Gravity.CENTER_VERTICAL);
            view.setPadding(owner.dp(18), 0, owner.dp(12), 0);
            view.setSingleLine(true);
            view.setBackgroundColor(Color.TRANSPARENT);
            view.setLayoutParams(new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, owner.dp(54)));
            return new Holder(view);
        }

        @Override
        public void onBindViewHolder(final Holder holder, final int position) {
            ChannelMenuConfig.Item item = menu.channels.get(position);
            holder.text.setText(item.title);
            holder.text.setContentDescription("Kanał " + item.title);
            // Focus highlights the row and updates the activity's selectedPosition, which can be
            // -1 if the holder is no longer bound.
            holder.itemView.setOnFocusChangeListener((view, focused) -> {
                view.setBackgroundColor(focused ? Color.argb(235, 45, 105, 185) : Color.TRANSPARENT);
                if (focused) owner.selectedPosition = holder.getBindingAdapterPosition();
            });
        }

        @Override
        public long getItemId(final int position) {
            return menu.channels.get(position).index;
        }

        @Override
        public int getItemCount() {
            return menu.channels.size();
        }

        final class Holder extends RecyclerView.ViewHolder {
            final TextView text;

            Holder(final TextView text) {
                super(text);
                this.text = text;
            }
        }
    }

    /**
     * Static so it can initialize the field; each slot gets its own retry and currency tracker.
     */
    private static QuadPipRetryPolicy.Attempt[] createAttempts() {
        QuadPipRetryPolicy.Attempt[] result = new QuadPipRetryPolicy.Attempt[SLOT_COUNT];
        for (int slot = 0; slot < SLOT_COUNT; slot++) {
            result[slot] = new QuadPipRetryPolicy.Attempt();
        }
        return result;
    }
}
