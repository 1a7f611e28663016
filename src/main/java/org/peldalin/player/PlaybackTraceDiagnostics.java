/*
 * Writes a diagnostic trace of one ExoPlayer playback session to DiagnosticsJournal, but only
 * while trace mode is effective. attachIfTrace builds the instance, registers it as both an
 * analytics listener and a controller visibility listener, writes a startup environment snapshot,
 * and starts a one-second heartbeat on the main looper. Player callbacks and the app hooks
 * (command, controllerAppCall, resetSession) each build a field object through baseFields or
 * playerSnapshot and pass it with a blob to record. Shared mutable state includes the per-event
 * sequence counter, the last command, event and error strings, and the current decoder names,
 * formats and counters. Media-segment load totals are also shared, and are flushed as summaries.
 * detach flushes, stops both timers, writes one final event and unregisters; afterwards record
 * drops everything else.
 */
package org.peldalin.player;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.Spatializer;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Display;
import android.view.View;

import androidx.annotation.RequiresApi;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.DeviceInfo;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.Timeline;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.datasource.DataSourceException;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.DecoderCounters;
import androidx.media3.exoplayer.DecoderReuseEvaluation;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.audio.AudioSink;
import androidx.media3.exoplayer.source.LoadEventInfo;
import androidx.media3.exoplayer.source.MediaLoadData;
import androidx.media3.ui.PlayerView;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One instance serves as both the analytics listener on the player and the visibility listener on
 * the view, so all callbacks share the same sequence counter and state fields.
 */
final class PlaybackTraceDiagnostics implements AnalyticsListener, PlayerView.ControllerVisibilityListener {
    /**
     * Caps how many header map entries headersSnapshot emits per map; entries past the 64th are
     * dropped without any marker.
     */
    private static final int MAX_HEADERS = 64;
    /**
     * Bounds every walk down a getCause chain (addDataSourceError, addHttpErrorPayload,
     * throwableJson) so a long or cyclic chain cannot loop without end.
     */
    private static final int MAX_CAUSE_DEPTH = 16;
    /**
     * Caps how many platform codec entries are examined, counted before encoders are skipped, so
     * the report can hold fewer decoders than this even when the platform lists more.
     */
    private static final int MAX_CODEC_COUNT = 128;
    /**
     * Caps the supported MIME types examined per codec; the audio/video filter runs after this
     * cap, so non-media types still use up slots.
     */
    private static final int MAX_CODEC_TYPES = 16;
    /**
     * A controller visibility change counts as app-caused only if it arrives within this many
     * milliseconds of controllerAppCall and matches the requested visibility.
     */
    private static final long CONTROLLER_APP_CALL_WINDOW_MS = 1_000L;

    /**
     * Holds the application context, not the activity; the activity is used directly only while
     * attachIfTrace builds the startup snapshot.
     */
    private final android.content.Context context;
    private final ExoPlayer player;
    private final PlayerView playerView;
    /**
     * Bound to the main looper, so both the expiry detach and every heartbeat run on the main
     * thread whatever thread attached the trace.
     */
    private final Handler expiryHandler = new Handler(Looper.getMainLooper());
    /**
     * Posted by the constructor when the journal reports an expiry time; the reason string ends up
     * in the final detach event.
     */
    private final Runnable expiryDetach = () -> detach("trace_expired");
    /**
     * Set once by detach and never cleared; record and every public entry point check it so
     * nothing is written after detach except the detach event itself.
     */
    private final AtomicBoolean detached = new AtomicBoolean();
    /**
     * The config, decoder decision, URL and correlation id are replaced by resetSession, so later
     * events describe the new session without reattaching.
     */
    private PlaybackConfig playbackConfig;
    private AudioDecoderPolicy.Decision audioDecoderDecision;
    private String streamUrl;
    private String correlationId;
    private final int minBufferMs;
    private final int maxBufferMs;
    private final int playbackBufferMs;
    private final int rebufferMs;
    private final int targetBufferBytes;
    /**
     * Incremented by each baseFields call, and every playerSnapshot and loadFields call goes
     * through baseFields, so one journal event can use up more than one number.
     */
    private long sequence;
    /**
     * These three strings are copied into the detach, player-released and controller-visibility
     * events to show what happened last before that point.
     */
    private String lastAppCommand = "none";
    private String lastPlayerEvent = "none";
    private String lastError = "none";
    /**
     * A pending app request for controller visibility; -1 and the empty source mean none is
     * pending, and onVisibilityChanged consumes and clears it.
     */
    private String pendingControllerSource = "";
    private int pendingControllerVisibility = -1;
    private long pendingControllerElapsedMs;
    /**
     * Holds the last state:playWhenReady:isPlaying:suppression string, so repeated state callbacks
     * that change none of those four values are not recorded again.
     */
    private String lastStateSignature = "";
    /**
     * "unknown" is a sentinel meaning no decoder has been initialized yet;
     * onAudioInputFormatChanged tests for it, and resetSession does not restore it.
     */
    private String audioDecoderName = "unknown";
    private String videoDecoderName = "unknown";
    // Re-posts itself every second until the trace is detached.
    private final Runnable traceHeartbeat = new Runnable() {
        @Override
        public void run() {
            // removeCallbacks in detach only drops posts that are still queued, so this check is
            // what stops a run already in progress from posting itself again.
            if (detached.get()) return;
            recordTraceHeartbeat();
            expiryHandler.postDelayed(this, 1_000L);
        }
    };
    /**
     * These references come from the enabled callbacks and are read only by the heartbeat; they
     * are set back to null when the matching renderer is disabled.
     */
    private DecoderCounters audioDecoderCounters;
    private DecoderCounters videoDecoderCounters;
    /**
     * Last input formats seen; they are kept after the renderer is disabled and are used by the
     * decoder-selection, codec-error and disabled events.
     */
    private Format audioFormat;
    private Format videoFormat;
    /**
     * Running totals for ordinary media-segment loads that completed since the last flush;
     * flushLoadSummary writes them as one event and zeroes them.
     */
    private long mediaLoadCount;
    private long mediaLoadBytes;
    private long mediaLoadDurationMs;

    private PlaybackTraceDiagnostics(android.content.Context context, ExoPlayer player, PlayerView playerView,
                                     PlaybackConfig playbackConfig, String streamUrl, String correlationId,
                                     int minBufferMs, int maxBufferMs, int playbackBufferMs, int rebufferMs,
                                     int targetBufferBytes, AudioDecoderPolicy.Decision audioDecoderDecision) {
        // getApplicationContext keeps the stored reference independent of the activity's
        // lifecycle, while context itself is still used just below for the expiry lookup.
        this.context = context.getApplicationContext();
        this.player = player;
        this.playerView = playerView;
        this.playbackConfig = playbackConfig;
        this.audioDecoderDecision = audioDecoderDecision;
        this.streamUrl = streamUrl;
        this.correlationId = correlationId;
        this.minBufferMs = minBufferMs;
        this.maxBufferMs = maxBufferMs;
        this.playbackBufferMs = playbackBufferMs;
        this.rebufferMs = rebufferMs;
        this.targetBufferBytes = targetBufferBytes;
        // A positive expiry time schedules detach after the remaining wall-clock time; for example
        // 5000 ms left gives a 5000 ms delay, and an expiry 200 ms in the past clamps to 0 so
        // detach runs on the next main-loop turn.
        long expiresAt = DiagnosticsJournal.traceExpiresAtMillis(context);
        if (expiresAt > 0L) expiryHandler.postDelayed(expiryDetach, Math.max(0L, expiresAt - System.currentTimeMillis()));
    }

    /**
     * Returns null both when tracing is off and when attaching throws; callers must therefore
     * treat a null result as "no trace" and null-check before calling the hooks.
     */
    static PlaybackTraceDiagnostics attachIfTrace(Activity activity, ExoPlayer player, PlayerView playerView,
                                                  PlaybackConfig config, MediaItem item, String streamUrl,
                                                  String correlationId, int minBufferMs, int maxBufferMs,
                                                  int playbackBufferMs, int rebufferMs, int targetBufferBytes,
                                                  AudioDecoderPolicy.Decision audioDecoderDecision) {
        // Checked before construction so that no expiry callback is scheduled and no listener is
        // registered when tracing is not active.
        if (!DiagnosticsJournal.isTraceEffective(activity)) return null;
        PlaybackTraceDiagnostics diagnostics = new PlaybackTraceDiagnostics(
                activity, player, playerView, config, streamUrl, correlationId, minBufferMs, maxBufferMs,
                playbackBufferMs, rebufferMs, targetBufferBytes, audioDecoderDecision);
        try {
            // The listener is registered before any snapshot is written; if a later step throws,
            // detach in the catch removes it again.
            player.addAnalyticsListener(diagnostics);
            if (playerView != null) playerView.setControllerVisibilityListener(diagnostics);
            // The startup environment snapshot is recorded before the controller configuration, so
            // it is the first journal event of the trace.
            diagnostics.recordEnvironment(activity, item);
            if (playerView != null) diagnostics.recordControllerConfiguration();
            // The first heartbeat is delayed by one second; after that each run posts the next one
            // itself.
            diagnostics.expiryHandler.postDelayed(diagnostics.traceHeartbeat, 1_000L);
            return diagnostics;
        } catch (Throwable ignored) {
            // detach cancels the expiry callback the constructor already posted, unregisters
            // whatever was registered, and still writes a detach event with this reason.
            diagnostics.detach("attach_failure");
            return null;
        }
    }

    /**
     * Starts a new logical session on the same listener; decoder names, formats and counters carry
     * over, because the renderers may stay enabled across the switch.
     */
    void resetSession(PlaybackConfig config, MediaItem item, String streamUrl, String correlationId) {
        if (detached.get()) return;
        // Flushed before the correlation id and sequence change, so the pending segment totals are
        // credited to the session that loaded them.
        flushLoadSummary("session_reset");
        playbackConfig = config;
        // The decision is recomputed with the user setting unchanged and the DRM flag taken from
        // the new config; config must be non-null, since config.drm is read without a check.
        audioDecoderDecision = AudioDecoderPolicy.decide(
                audioDecoderDecision.settingEnabled,
                config.drm != null);
        this.streamUrl = streamUrl;
        this.correlationId = correlationId;
        // Reset to 0 so the snapshot recorded below takes sequence 1 under the new correlation id.
        sequence = 0L;
        lastAppCommand = "none";
        lastPlayerEvent = "none";
        lastError = "none";
        lastStateSignature = "";
        record("playback_media_snapshot", playerSnapshot("session_reset"), mediaSnapshot(item));
    }

    /**
     * Records an app-issued player command together with a compact call stack; lastAppCommand
     * becomes "action:reason", for example "pause:user" for action "pause" and reason "user".
     */
    void command(String action, String reason) {
        if (detached.get()) return;
        try {
            lastAppCommand = action + ":" + reason;
            JSONObject fields = playerSnapshot("app_command");
            fields.put("action", action);
            fields.put("reason", reason);
            fields.put("thread", Thread.currentThread().getName());
            // Marks that this event's blob is the stack JSON from appStack rather than a copy of
            // the fields.
            fields.put("stack_blob", true);
            record("playback_app_command", fields, appStack(action, reason).getBytes(StandardCharsets.UTF_8));
        } catch (Throwable ignored) {
            // Diagnostic hook MUST not alter the player command it observes.
        }
    }

    /**
     * Records the app's request to show or hide the controller and stores it as pending, so that
     * onVisibilityChanged can attribute the view's next matching change to this call.
     */
    void controllerAppCall(boolean visible, String source) {
        if (detached.get()) return;
        pendingControllerSource = "app_call:" + source;
        // The request is stored as View.VISIBLE or View.GONE, because onVisibilityChanged compares
        // it with the int visibility the view reports.
        pendingControllerVisibility = visible ? View.VISIBLE : View.GONE;
        pendingControllerElapsedMs = SystemClock.elapsedRealtime();
        JSONObject fields = playerSnapshot("controller_app_call");
        put(fields, "visibility", visible ? "visible" : "gone");
        put(fields, "source", pendingControllerSource);
        addControllerButtons(fields);
        record("playback_controller_command", fields, fields);
    }

    /**
     * synchronized together with the flag check makes detach idempotent across threads: a second
     * call, from expiry or from the app, returns at once.
     */
    synchronized void detach(String reason) {
        if (detached.get()) return;
        try {
            // The flush has to happen before the flag is set, because record drops every event
            // except the detach event once detached is true.
            flushLoadSummary(reason);
        } catch (Throwable ignored) {
            // The summary must not prevent listener release.
        }
        detached.set(true);
        // Both posted callbacks are removed so neither the expiry nor the heartbeat keeps the
        // handler busy after detach.
        expiryHandler.removeCallbacks(expiryDetach);
        expiryHandler.removeCallbacks(traceHeartbeat);
        JSONObject fields = baseFields();
        put(fields, "reason", reason);
        put(fields, "last_app_command", lastAppCommand);
        put(fields, "last_player_event", lastPlayerEvent);
        put(fields, "last_error", lastError);
        // record makes an exception for this one event name, so the final summary still reaches
        // the journal even though detached is already true.
        record("playback_trace_detached", fields, fields);
        try {
            player.removeAnalyticsListener(this);
        } catch (Throwable ignored) {
            // Shutdown cleanup is intentionally best-effort.
        }
        try {
            if (playerView != null) {
                playerView.setControllerVisibilityListener((PlayerView.ControllerVisibilityListener) null);
            }
        } catch (Throwable ignored) {
            // Shutdown cleanup is intentionally best-effort.
        }
    }

    @Override
    public void onPlaybackStateChanged(EventTime eventTime, int state) {
        // Example signature "3:true:true:0"; a repeat callback with the same state, playWhenReady,
        // isPlaying and suppression reason returns here without recording anything.
        String signature = state + ":"
                + player.getPlayWhenReady() + ":"
                + player.isPlaying() + ":"
                + player.getPlaybackSuppressionReason();
        if (signature.equals(lastStateSignature)) return;
        lastStateSignature = signature;
        lastPlayerEvent = "state:" + stateName(state);
        JSONObject fields = playerSnapshot("state_changed");
        put(fields, "state", stateName(state));
        put(fields, "eof_candidate", state == Player.STATE_ENDED);
        put(fields, "event_position_ms", eventTime.eventPlaybackPositionMs);
        put(fields, "event_realtime_ms", eventTime.realtimeMs);
        record("playback_state_transition", fields, fields);
        // On reaching ENDED, a network snapshot is taken and the pending segment totals are
        // flushed, so the end of the stream closes out the load statistics.
        if (state == Player.STATE_ENDED) {
            recordNetworkSnapshot("ended");
            flushLoadSummary("ended");
        }
    }

    @Override
    public void onPlayWhenReadyChanged(EventTime eventTime, boolean playWhenReady, int reason) {
        // playWhenReady changes are recorded every time, with no deduplication, together with the
        // player's own numeric reason code.
        JSONObject fields = playerSnapshot("play_when_ready");
        put(fields, "value", playWhenReady);
        put(fields, "reason", reason);
        record("playback_play_when_ready", fields, fields);
    }

    @Override
    public void onPlaybackSuppressionReasonChanged(EventTime eventTime, int reason) {
        JSONObject fields = playerSnapshot("suppression");
        put(fields, "suppression_reason", reason);
        record("playback_suppression", fields, fields);
    }

    @Override
    public void onMediaItemTransition(EventTime eventTime, MediaItem item, int reason) {
        // The blob holds the new item's media snapshot; mediaSnapshot returns an empty object when
        // the item is null.
        JSONObject fields = playerSnapshot("media_item_transition");
        put(fields, "reason", reason);
        record("playback_media_item_transition", fields, mediaSnapshot(item));
    }

    @Override
    public void onTimelineChanged(EventTime eventTime, int reason) {
        JSONObject fields = playerSnapshot("timeline_changed");
        put(fields, "reason", reason);
        // The timeline blob lists at most 32 windows, but it always carries the full window and
        // period counts.
        record("playback_timeline_snapshot", fields, timelineSnapshot(eventTime.currentTimeline));
    }

    @Override
    public void onPositionDiscontinuity(EventTime eventTime, Player.PositionInfo old,
                                        Player.PositionInfo current, int reason) {
        // Both positions and item indexes are recorded so seeks, automatic transitions and skips
        // can be told apart from the reason code.
        JSONObject fields = playerSnapshot("position_discontinuity");
        put(fields, "reason", reason);
        put(fields, "old_position_ms", old.positionMs);
        put(fields, "new_position_ms", current.positionMs);
        put(fields, "old_media_item_index", old.mediaItemIndex);
        put(fields, "new_media_item_index", current.mediaItemIndex);
        record("playback_position_discontinuity", fields, fields);
    }

    @Override
    public void onPlayerError(EventTime eventTime, PlaybackException error) {
        // lastError stores the code name here, while recordThrowable stores "component:class";
        // both forms can show up in later events.
        lastError = error.getErrorCodeName();
        JSONObject fields = playerSnapshot("player_error");
        put(fields, "error_code", error.errorCode);
        put(fields, "error_code_name", error.getErrorCodeName());
        // Buckets the numeric error code by thousands; for example 4003 falls in 4000–4999 and is
        // classified as "decoder".
        put(fields, "classification", classifyError(error));
        // Adds HTTP and data-source details found anywhere in the first 16 links of the cause
        // chain.
        addDataSourceError(fields, error);
        record("playback_player_error", fields, throwableSnapshot(error));
        // The network snapshot is written as a separate event after the error, in addition to the
        // one embedded in the error blob by throwableSnapshot.
        recordNetworkSnapshot("error");
        flushLoadSummary("error");
    }

    @Override
    public void onLoadStarted(EventTime eventTime, LoadEventInfo loadEventInfo,
                              MediaLoadData mediaLoadData, int retryCount) {
        // Only manifest, initialization, DRM and time-sync loads are logged when they start;
        // ordinary media segment starts are not recorded at all.
        if (!isImportantLoad(mediaLoadData)) return;
        JSONObject event = loadFields(loadEventInfo, mediaLoadData);
        put(event, "retry_count", retryCount);
        // loadSnapshot calls loadFields again, so this event uses two sequence numbers, one for
        // the fields and one inside the blob.
        record("playback_load_started", event, loadSnapshot(loadEventInfo, mediaLoadData, null));
    }

    @Override
    public void onLoadCompleted(EventTime eventTime, LoadEventInfo loadEventInfo,
                                MediaLoadData mediaLoadData) {
        // Important loads get their own event; every other data type is only added to the running
        // totals below.
        if (isImportantLoad(mediaLoadData)) {
            record("playback_load_completed", loadFields(loadEventInfo, mediaLoadData),
                    loadSnapshot(loadEventInfo, mediaLoadData, null));
            return;
        }
        mediaLoadCount++;
        // Negative byte counts or durations are clamped to zero so they cannot lower the totals;
        // for example three 500000-byte, 2000 ms segments yield count 3, 1500000 bytes and 6000 ms
        // at the next flush.
        mediaLoadBytes += Math.max(0L, loadEventInfo.bytesLoaded);
        mediaLoadDurationMs += Math.max(0L, loadEventInfo.loadDurationMs);
    }

    @Override
    public void onLoadError(EventTime eventTime, LoadEventInfo loadEventInfo,
                            MediaLoadData mediaLoadData, IOException error, boolean wasCanceled) {
        // Load errors are recorded for every data type, media segments included, with the error
        // chain placed in the blob.
        JSONObject event = loadFields(loadEventInfo, mediaLoadData);
        put(event, "was_canceled", wasCanceled);
        addDataSourceError(event, error);
        record("playback_load_error", event, loadSnapshot(loadEventInfo, mediaLoadData, error));
    }

    @Override
    public void onAudioEnabled(EventTime eventTime, DecoderCounters decoderCounters) {
        // Only the reference is stored; the heartbeat reads it later, so the counts it reports are
        // live values rather than a copy taken here.
        audioDecoderCounters = decoderCounters;
    }

    @Override
    public void onVideoEnabled(EventTime eventTime, DecoderCounters decoderCounters) {
        videoDecoderCounters = decoderCounters;
    }

    @Override
    public void onAudioDecoderInitialized(EventTime eventTime, String decoderName,
                                          long initializedTimestampMs, long initializationDurationMs) {
        audioDecoderName = decoderName;
        // The duration is the decoder's initialization time; release, format-change and disabled
        // events pass -1 instead.
        recordDecoder("audio", "initialized", decoderName, initializationDurationMs, null, null);
        // A selection record needs both a decoder name and a format, so it is written here only if
        // the format arrived first; otherwise onAudioInputFormatChanged writes it.
        if (audioFormat != null) recordAudioDecoderSelection("decoder_initialized");
    }

    @Override
    public void onVideoDecoderInitialized(EventTime eventTime, String decoderName,
                                          long initializedTimestampMs, long initializationDurationMs) {
        videoDecoderName = decoderName;
        recordDecoder("video", "initialized", decoderName, initializationDurationMs, null, null);
    }

    @Override
    public void onAudioDecoderReleased(EventTime eventTime, String decoderName) {
        recordDecoder("audio", "released", decoderName, -1L, null, null);
    }

    @Override
    public void onVideoDecoderReleased(EventTime eventTime, String decoderName) {
        recordDecoder("video", "released", decoderName, -1L, null, null);
    }

    @Override
    public void onAudioInputFormatChanged(EventTime eventTime, Format format,
                                          DecoderReuseEvaluation reuseEvaluation) {
        audioFormat = format;
        // The decoder name is null here because a format change reports the reuse evaluation
        // instead; that evaluation names the decoder that was examined.
        recordDecoder("audio", "input_format_changed", null, -1L, format, reuseEvaluation);
        // Writes the selection only once a decoder has been initialized; together with the check
        // in onAudioDecoderInitialized, this covers either arrival order.
        if (!"unknown".equals(audioDecoderName)) {
            recordAudioDecoderSelection("input_format_changed");
        }
    }

    @Override
    public void onVideoInputFormatChanged(EventTime eventTime, Format format,
                                          DecoderReuseEvaluation reuseEvaluation) {
        videoFormat = format;
        recordDecoder("video", "input_format_changed", null, -1L, format, reuseEvaluation);
    }

    @Override
    public void onAudioDisabled(EventTime eventTime, DecoderCounters decoderCounters) {
        // Logged with the last known decoder name and format, since the disabled callback supplies
        // neither.
        recordDecoder("audio", "disabled", audioDecoderName, -1L, audioFormat, null);
        // The counters are cleared only if they are the same object this renderer was enabled
        // with, so a later enable's counters are not dropped by a late disable.
        if (audioDecoderCounters == decoderCounters) audioDecoderCounters = null;
    }

    @Override
    public void onVideoDisabled(EventTime eventTime, DecoderCounters decoderCounters) {
        recordDecoder("video", "disabled", videoDecoderName, -1L, videoFormat, null);
        if (videoDecoderCounters == decoderCounters) videoDecoderCounters = null;
    }

    @Override
    public void onPlayerReleased(EventTime eventTime) {
        // Player release is recorded but does not detach; the listener stays registered until
        // detach is called.
        JSONObject fields = baseFields();
        put(fields, "last_app_command", lastAppCommand);
        put(fields, "last_player_event", lastPlayerEvent);
        put(fields, "last_error", lastError);
        record("playback_player_released", fields, fields);
    }

    @Override
    public void onAudioSinkError(EventTime eventTime, Exception audioSinkError) {
        // Routed through recordThrowable so the event also carries the current audio decoder name
        // and format.
        recordThrowable("playback_audio_sink_error", "audio_sink", audioSinkError);
    }

    @Override
    public void onAudioTrackInitialized(EventTime eventTime,
                                        AudioSink.AudioTrackConfig audioTrackConfig) {
        JSONObject fields = playerSnapshot("audio_track_initialized");
        // The audio track's encoding, rate and channel config are recorded as raw platform int
        // values, not names.
        put(fields, "encoding", audioTrackConfig.encoding);
        put(fields, "sample_rate", audioTrackConfig.sampleRate);
        put(fields, "channel_config", audioTrackConfig.channelConfig);
        put(fields, "tunneling", audioTrackConfig.tunneling);
        put(fields, "offload", audioTrackConfig.offload);
        put(fields, "buffer_size_bytes", audioTrackConfig.bufferSize);
        record("playback_audio_track_initialized", fields, fields);
    }

    @Override
    public void onAudioTrackReleased(EventTime eventTime,
                                     AudioSink.AudioTrackConfig audioTrackConfig) {
        JSONObject fields = playerSnapshot("audio_track_released");
        // The same fields as at initialization, so an initialized and a released record can be
        // paired by comparing their values.
        put(fields, "encoding", audioTrackConfig.encoding);
        put(fields, "sample_rate", audioTrackConfig.sampleRate);
        put(fields, "channel_config", audioTrackConfig.channelConfig);
        put(fields, "tunneling", audioTrackConfig.tunneling);
        put(fields, "offload", audioTrackConfig.offload);
        put(fields, "buffer_size_bytes", audioTrackConfig.bufferSize);
        record("playback_audio_track_released", fields, fields);
    }

    @Override
    public void onAudioCodecError(EventTime eventTime, Exception audioCodecError) {
        recordThrowable("playback_audio_codec_error", "audio_decoder", audioCodecError);
    }

    @Override
    public void onVideoCodecError(EventTime eventTime, Exception videoCodecError) {
        recordThrowable("playback_video_codec_error", "video_decoder", videoCodecError);
    }

    @Override
    public void onAudioUnderrun(EventTime eventTime, int bufferSize, long bufferSizeMs,
                                long elapsedSinceLastFeedMs) {
        JSONObject fields = playerSnapshot("audio_underrun");
        // The buffer size in bytes and in ms, plus the time since the last feed, describe how
        // close to empty the sink ran.
        put(fields, "buffer_size", bufferSize);
        put(fields, "buffer_size_ms", bufferSizeMs);
        put(fields, "elapsed_since_last_feed_ms", elapsedSinceLastFeedMs);
        record("playback_audio_underrun", fields, fields);
    }

    @Override
    public void onAudioSessionIdChanged(EventTime eventTime, int audioSessionId) {
        JSONObject fields = playerSnapshot("audio_session");
        put(fields, "audio_session_id", audioSessionId);
        record("playback_audio_session", fields, fields);
    }

    @Override
    public void onAudioAttributesChanged(EventTime eventTime, AudioAttributes attributes) {
        JSONObject fields = playerSnapshot("audio_attributes");
        // The attribute values are recorded as the raw platform int constants.
        put(fields, "content_type", attributes.contentType);
        put(fields, "usage", attributes.usage);
        put(fields, "flags", attributes.flags);
        put(fields, "allowed_capture_policy", attributes.allowedCapturePolicy);
        put(fields, "spatialization_behavior", attributes.spatializationBehavior);
        put(fields, "is_content_spatialized", attributes.isContentSpatialized);
        record("playback_audio_attributes", fields, fields);
    }

    @Override
    public void onSkipSilenceEnabledChanged(EventTime eventTime, boolean skipSilenceEnabled) {
        JSONObject fields = playerSnapshot("skip_silence");
        put(fields, "enabled", skipSilenceEnabled);
        record("playback_skip_silence", fields, fields);
    }

    @Override
    public void onVolumeChanged(EventTime eventTime, float volume) {
        JSONObject fields = playerSnapshot("volume");
        put(fields, "volume", volume);
        record("playback_volume", fields, fields);
    }

    @Override
    public void onDeviceInfoChanged(EventTime eventTime, DeviceInfo deviceInfo) {
        JSONObject fields = playerSnapshot("device_info");
        // Only whether a routing controller id is present is logged, not the id itself.
        put(fields, "playback_type", deviceInfo.playbackType);
        put(fields, "min_volume", deviceInfo.minVolume);
        put(fields, "max_volume", deviceInfo.maxVolume);
        put(fields, "routing_controller_id_present", deviceInfo.routingControllerId != null);
        record("playback_device_info", fields, fields);
    }

    @Override
    public void onDroppedVideoFrames(EventTime eventTime, int droppedFrames, long elapsedMs) {
        JSONObject fields = playerSnapshot("dropped_frames");
        // The count covers the elapsed window the player reports, not the whole session.
        put(fields, "count", droppedFrames);
        put(fields, "elapsed_ms", elapsedMs);
        record("playback_dropped_video_frames", fields, fields);
    }

    @Override
    public void onVideoSizeChanged(EventTime eventTime, VideoSize videoSize) {
        JSONObject fields = playerSnapshot("video_size");
        put(fields, "width", videoSize.width);
        put(fields, "height", videoSize.height);
        // The aspect ratio and rotation are logged so non-square pixels or an unapplied rotation
        // can be told apart from a plain size change.
        put(fields, "pixel_width_height_ratio", videoSize.pixelWidthHeightRatio);
        put(fields, "unapplied_rotation_degrees", videoSize.unappliedRotationDegrees);
        record("playback_video_size", fields, fields);
    }

    @Override
    public void onRenderedFirstFrame(EventTime eventTime, Object output, long renderTimeMs) {
        JSONObject fields = playerSnapshot("rendered_first_frame");
        // Only the output's class name is logged, which is enough to tell a SurfaceView surface
        // from a texture output.
        put(fields, "output_class", output == null ? "null" : output.getClass().getName());
        put(fields, "render_time_ms", renderTimeMs);
        record("playback_rendered_first_frame", fields, fields);
    }

    @Override
    public void onTracksChanged(EventTime eventTime, Tracks tracks) {
        JSONObject fields = playerSnapshot("tracks_changed");
        // The field count gives the number of groups at a glance, while the blob holds every track
        // of every group.
        put(fields, "group_count", tracks.getGroups().size());
        record("playback_tracks_snapshot", fields, tracksSnapshot(tracks));
    }

    @Override
    public void onDrmSessionAcquired(EventTime eventTime, int state) {
        // Events without a DRM session state pass -1, and only the session manager error passes a
        // throwable.
        recordDrmEvent("session_acquired", state, null);
    }

    @Override
    public void onDrmKeysLoaded(EventTime eventTime) {
        recordDrmEvent("keys_loaded", -1, null);
    }

    @Override
    public void onDrmKeysRestored(EventTime eventTime) {
        recordDrmEvent("keys_restored", -1, null);
    }

    @Override
    public void onDrmKeysRemoved(EventTime eventTime) {
        recordDrmEvent("keys_removed", -1, null);
    }

    @Override
    public void onDrmSessionManagerError(EventTime eventTime, Exception error) {
        recordDrmEvent("session_manager_error", -1, error);
    }

    @Override
    public void onVisibilityChanged(int visibility) {
        // Elapsed realtime is compared with the timestamp taken in controllerAppCall, so
        // wall-clock changes cannot affect the attribution window.
        long now = SystemClock.elapsedRealtime();
        // Attribute the change to the app only if it matches a recent app call.
        String source = pendingControllerVisibility == visibility
                && now - pendingControllerElapsedMs <= CONTROLLER_APP_CALL_WINDOW_MS
                ? pendingControllerSource : "player_view_auto_or_user";
        // The pending call is cleared whether it matched or not, so one app call is credited with
        // at most one visibility change. For example, a VISIBLE request at 10000 ms is matched by
        // a VISIBLE change at 10600 ms, but a change at 11200 ms is attributed to the view or the
        // user.
        pendingControllerVisibility = -1;
        pendingControllerSource = "";
        JSONObject fields = playerSnapshot("controller_visibility");
        // Any value other than VISIBLE, including INVISIBLE, is written as "gone".
        put(fields, "visibility", visibility == View.VISIBLE ? "visible" : "gone");
        put(fields, "source", source);
        put(fields, "last_app_command", lastAppCommand);
        put(fields, "last_player_event", lastPlayerEvent);
        put(fields, "last_error", lastError);
        addControllerButtons(fields);
        record("playback_controller_visibility", fields, fields);
    }

    /**
     * The root fields are kept small for the journal index, while the blob carries the bulky
     * device, codec, audio, display, memory and network detail.
     */
    private void recordEnvironment(Activity activity, MediaItem item) {
        JSONObject root = baseFields();
        put(root, "snapshot_kind", "startup");
        put(root, "codec_inventory_bounded", true);
        // These state fields are fixed placeholder strings because the code reads no public API
        // value for them at startup.
        put(root, "passthrough_state", "unknown_public_api");
        put(root, "offload_state", "unknown_no_selected_audio_format");
        put(root, "tunneling_state", "unknown_public_api");

        JSONObject blob = new JSONObject();
        put(blob, "device", deviceSnapshot(activity));
        put(blob, "playback_config", configSnapshot(playbackConfig));
        put(blob, "media_item", mediaSnapshot(item));
        put(blob, "stream_url", redact(streamUrl));
        put(blob, "player", playerSnapshot("startup"));

        JSONObject construction = new JSONObject();
        put(construction, "min_buffer_ms", minBufferMs);
        put(construction, "max_buffer_ms", maxBufferMs);
        put(construction, "playback_buffer_ms", playbackBufferMs);
        put(construction, "rebuffer_ms", rebufferMs);
        put(construction, "target_buffer_bytes", targetBufferBytes);
        // The seek increments, renderer factory name, extension mode and decoder fallback flag are
        // literal values written here, not read back from the player, so they match the real
        // player only if kept in step with how it is built.
        put(construction, "seek_back_increment_ms", 15000L);
        put(construction, "seek_forward_increment_ms", 15000L);
        put(construction, "renderers_factory", "AudioPreferenceRenderersFactory");
        put(construction, "extension_renderer_mode", "ON");
        put(construction, "audio_extension_renderer_mode",
                audioDecoderDecision.audioExtensionRendererMode);
        put(construction, "decoder_fallback_enabled", true);
        put(construction, "software_audio_decoder_setting",
                audioDecoderDecision.settingEnabled);
        put(construction, "software_audio_effective_preference",
                audioDecoderDecision.effectivePreference);
        put(construction, "drm_protected", audioDecoderDecision.drmProtected);
        // The track selection parameters are recorded through their toString form rather than
        // field by field.
        put(construction, "track_selection_parameters",
                String.valueOf(player.getTrackSelectionParameters()));
        put(blob, "construction", construction);

        // Each sub-snapshot catches its own exceptions and records the failing class name, so one
        // failing platform query does not remove the other sections.
        put(blob, "codecs", codecSnapshot());
        put(blob, "audio", audioSnapshot(activity));
        put(blob, "display", displaySnapshot(activity));
        put(blob, "video_output", videoOutputSnapshot(activity));
        put(blob, "memory", memorySnapshot(activity));
        put(blob, "network", networkSnapshot(activity));

        record("playback_environment_snapshot", root, blob);
    }

    private void recordControllerConfiguration() {
        JSONObject fields = playerSnapshot("controller_configuration");
        // Records the controller's use, auto-show and timeout settings, which decide when the view
        // shows or hides the controller by itself.
        put(fields, "use_controller", playerView.getUseController());
        put(fields, "auto_show", playerView.getControllerAutoShow());
        put(fields, "show_timeout_ms", playerView.getControllerShowTimeoutMs());
        addControllerButtons(fields);
        record("playback_controller_configuration", fields, fields);
    }

    /**
     * Shared by all decoder callbacks; the format and reuse sections are added only when the
     * caller supplies them.
     */
    private void recordDecoder(String trackType, String action, String decoderName,
                               long initializationDurationMs, Format format,
                               DecoderReuseEvaluation evaluation) {
        JSONObject fields = playerSnapshot("decoder");
        put(fields, "track_type", trackType);
        put(fields, "action", action);
        put(fields, "decoder_name", decoderName);
        put(fields, "initialization_duration_ms", initializationDurationMs);
        if (format != null) put(fields, "format", formatSnapshot(format));
        if (evaluation != null) {
            JSONObject reuse = new JSONObject();
            put(reuse, "decoder_name", evaluation.decoderName);
            put(reuse, "result", evaluation.result);
            // discard_reasons is the raw bit field from the reuse evaluation.
            put(reuse, "discard_reasons", evaluation.discardReasons);
            put(fields, "decoder_reuse", reuse);
        }
        record("playback_decoder_event", fields, fields);
    }

    /**
     * The trigger name doubles as the snapshot trigger; the renderer actually used and the reason
     * are derived by the decision from the current audio decoder name and format.
     */
    private void recordAudioDecoderSelection(String trigger) {
        JSONObject fields = playerSnapshot(trigger);
        put(fields, "software_audio_decoder_setting",
                audioDecoderDecision.settingEnabled);
        put(fields, "software_audio_effective_preference",
                audioDecoderDecision.effectivePreference);
        put(fields, "actual_renderer",
                audioDecoderDecision.actualRenderer(audioDecoderName));
        put(fields, "decoder_name", audioDecoderName);
        put(fields, "selection_reason",
                audioDecoderDecision.selectionReason(audioDecoderName, audioFormat));
        if (audioFormat != null) {
            put(fields, "format", formatSnapshot(audioFormat));
        }
        record("playback_audio_decoder_selection", fields, fields);
    }

    private void recordTraceHeartbeat() {
        JSONObject fields = playerSnapshot("trace_heartbeat");
        put(fields, "buffered_duration_ms",
                Math.max(0L, player.getBufferedPosition() - player.getCurrentPosition()));
        put(fields, "audio_decoder_name", audioDecoderName);
        put(fields, "video_decoder_name", videoDecoderName);
        put(fields, "audio_decoder_counters", decoderCountersSnapshot(audioDecoderCounters));
        put(fields, "video_decoder_counters", decoderCountersSnapshot(videoDecoderCounters));
        record("playback_trace_heartbeat", fields, fields);
    }

    /**
     * Returns available=false when the renderer has no counters, so the heartbeat always holds
     * both keys.
     */
    private static JSONObject decoderCountersSnapshot(DecoderCounters counters) {
        JSONObject object = new JSONObject();
        if (counters == null) {
            put(object, "available", false);
            return object;
        }
        // ensureUpdated makes the counter values written on the playback thread visible before
        // they are read here.
        counters.ensureUpdated();
        put(object, "available", true);
        put(object, "decoder_init_count", counters.decoderInitCount);
        put(object, "decoder_release_count", counters.decoderReleaseCount);
        put(object, "queued_input_buffer_count", counters.queuedInputBufferCount);
        put(object, "skipped_input_buffer_count", counters.skippedInputBufferCount);
        put(object, "rendered_output_buffer_count", counters.renderedOutputBufferCount);
        put(object, "skipped_output_buffer_count", counters.skippedOutputBufferCount);
        put(object, "dropped_buffer_count", counters.droppedBufferCount);
        put(object, "dropped_input_buffer_count", counters.droppedInputBufferCount);
        put(object, "max_consecutive_dropped_buffer_count",
                counters.maxConsecutiveDroppedBufferCount);
        put(object, "dropped_to_keyframe_count", counters.droppedToKeyframeCount);
        put(object, "total_video_frame_processing_offset_us",
                counters.totalVideoFrameProcessingOffsetUs);
        put(object, "video_frame_processing_offset_count",
                counters.videoFrameProcessingOffsetCount);
        return object;
    }

    /**
     * lastError becomes "component:class", for example
     * "audio_sink:java.lang.IllegalStateException"; the component decides which decoder name and
     * format are attached.
     */
    private void recordThrowable(String eventName, String component, Throwable throwable) {
        lastError = component + ":" + throwable.getClass().getName();
        JSONObject fields = playerSnapshot(component);
        put(fields, "component", component);
        // The sink errors carry the audio decoder context as well, since the audio pipeline feeds
        // the sink.
        if ("audio_sink".equals(component) || "audio_decoder".equals(component)) {
            put(fields, "decoder_name", audioDecoderName);
            if (audioFormat != null) put(fields, "format", formatSnapshot(audioFormat));
        } else if ("video_decoder".equals(component)) {
            put(fields, "decoder_name", videoDecoderName);
            if (videoFormat != null) put(fields, "format", formatSnapshot(videoFormat));
        }
        put(fields, "exception_class", throwable.getClass().getName());
        put(fields, "exception_message", throwable.getMessage());
        record(eventName, fields, throwableSnapshot(throwable));
    }

    private void recordDrmEvent(String action, int state, Throwable throwable) {
        JSONObject fields = playerSnapshot("drm");
        put(fields, "action", action);
        put(fields, "state", state);
        // The scheme comes from the current config, so after resetSession it reflects the new
        // session; "none" covers a missing config or a missing DRM section.
        put(fields, "drm_scheme", playbackConfig != null && playbackConfig.drm != null
                ? playbackConfig.drm.scheme : "none");
        // When there is an error, the blob holds the cause chain and stack; otherwise the blob
        // just repeats the fields.
        if (throwable != null) {
            put(fields, "exception_class", throwable.getClass().getName());
            put(fields, "exception_message", throwable.getMessage());
            record("playback_drm_event", fields, throwableSnapshot(throwable));
        } else {
            record("playback_drm_event", fields, fields);
        }
    }

    private void recordNetworkSnapshot(String trigger) {
        JSONObject fields = playerSnapshot("network_snapshot");
        put(fields, "trigger", trigger);
        record("playback_network_snapshot", fields, networkSnapshot(context));
    }

    private void flushLoadSummary(String trigger) {
        // With nothing accumulated there is no event, so repeated triggers such as an error
        // followed by detach write a summary at most once.
        if (mediaLoadCount == 0L && mediaLoadBytes == 0L && mediaLoadDurationMs == 0L) return;
        JSONObject fields = playerSnapshot("load_summary");
        put(fields, "trigger", trigger);
        put(fields, "media_segment_success_count", mediaLoadCount);
        put(fields, "media_segment_bytes", mediaLoadBytes);
        put(fields, "media_segment_duration_ms", mediaLoadDurationMs);
        record("playback_load_summary", fields, fields);
        // The totals are zeroed even if record dropped the event after detach, so no totals are
        // carried into a later flush.
        mediaLoadCount = 0L;
        mediaLoadBytes = 0L;
        mediaLoadDurationMs = 0L;
    }

    /**
     * Each call reads the live player state and takes a new sequence number, so it must run where
     * player getters are allowed.
     */
    private JSONObject playerSnapshot(String trigger) {
        JSONObject fields = baseFields();
        put(fields, "trigger", trigger);
        put(fields, "playback_state", stateName(player.getPlaybackState()));
        put(fields, "play_when_ready", player.getPlayWhenReady());
        put(fields, "is_playing", player.isPlaying());
        put(fields, "suppression_reason", player.getPlaybackSuppressionReason());
        put(fields, "position_ms", player.getCurrentPosition());
        put(fields, "duration_ms", player.getDuration());
        put(fields, "buffered_position_ms", player.getBufferedPosition());
        put(fields, "repeat_mode", player.getRepeatMode());
        put(fields, "shuffle_mode_enabled", player.getShuffleModeEnabled());
        return fields;
    }

    private JSONObject baseFields() {
        JSONObject fields = new JSONObject();
        put(fields, "playback_correlation_id", correlationId);
        // The pre-increment makes the first event after construction or resetSession carry
        // sequence 1.
        put(fields, "playback_sequence", ++sequence);
        put(fields, "elapsed_realtime_ms", SystemClock.elapsedRealtime());
        return fields;
    }

    private JSONObject loadFields(LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
        JSONObject fields = baseFields();
        put(fields, "load_task_id", loadEventInfo.loadTaskId);
        put(fields, "data_type", dataTypeName(mediaLoadData.dataType));
        put(fields, "track_type", trackTypeName(mediaLoadData.trackType));
        put(fields, "bytes_loaded", loadEventInfo.bytesLoaded);
        put(fields, "load_duration_ms", loadEventInfo.loadDurationMs);
        put(fields, "media_start_time_ms", mediaLoadData.mediaStartTimeMs);
        put(fields, "media_end_time_ms", mediaLoadData.mediaEndTimeMs);
        put(fields, "selection_reason", mediaLoadData.trackSelectionReason);
        // HTTP status and local/remote reason are fixed placeholder strings; the real code for a
        // failed load is added by addDataSourceError.
        put(fields, "http_status", "unknown_public_api");
        put(fields, "local_remote_reason", "unknown_public_api");
        // Only the scheme and host are placed in these fields; the full URI appears only in
        // loadSnapshot, and only after redaction.
        put(fields, "uri_scheme", loadEventInfo.uri == null ? null : loadEventInfo.uri.getScheme());
        put(fields, "uri_host", loadEventInfo.uri == null ? null : loadEventInfo.uri.getHost());
        if (mediaLoadData.trackFormat != null) {
            put(fields, "format", formatSnapshot(mediaLoadData.trackFormat));
        }
        return fields;
    }

    private JSONObject loadSnapshot(LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData,
                                    Throwable throwable) {
        // Builds on loadFields, so the blob repeats every field and adds the redacted URIs,
        // response headers and an optional error chain.
        JSONObject root = loadFields(loadEventInfo, mediaLoadData);
        put(root, "uri", loadEventInfo.uri == null ? null : redact(loadEventInfo.uri.toString()));
        // The request URI can differ from the load URI, for example after a redirect, so both are
        // recorded.
        put(root, "request_uri", loadEventInfo.dataSpec == null || loadEventInfo.dataSpec.uri == null
                ? null : redact(loadEventInfo.dataSpec.uri.toString()));
        put(root, "response_headers", headersSnapshot(loadEventInfo.responseHeaders));
        if (throwable != null) put(root, "error", throwableJson(throwable));
        return root;
    }

    /**
     * These four types are logged one by one; media, progressive-live and any other type are only
     * counted in the segment totals.
     */
    private static boolean isImportantLoad(MediaLoadData mediaLoadData) {
        return mediaLoadData.dataType == C.DATA_TYPE_MANIFEST
                || mediaLoadData.dataType == C.DATA_TYPE_MEDIA_INITIALIZATION
                || mediaLoadData.dataType == C.DATA_TYPE_DRM
                || mediaLoadData.dataType == C.DATA_TYPE_TIME_SYNCHRONIZATION;
    }

    private void addDataSourceError(JSONObject fields, Throwable throwable) {
        Throwable current = throwable;
        // Later matches overwrite earlier keys, so when several links match, the deepest one's
        // values are what remain in the fields.
        for (int index = 0; current != null && index < MAX_CAUSE_DEPTH; index++) {
            // InvalidResponseCodeException is a subclass of HttpDataSourceException, so one link
            // can fill both the response block and the operation block below.
            if (current instanceof HttpDataSource.InvalidResponseCodeException) {
                HttpDataSource.InvalidResponseCodeException http =
                        (HttpDataSource.InvalidResponseCodeException) current;
                put(fields, "http_response_code", http.responseCode);
                put(fields, "http_response_message", http.responseMessage);
                // Only the body length is stored, never its contents.
                put(fields, "http_response_body_bytes", http.responseBody.length);
                put(fields, "http_response_headers", headersSnapshot(http.headerFields));
            }
            if (current instanceof HttpDataSource.HttpDataSourceException) {
                HttpDataSource.HttpDataSourceException http =
                        (HttpDataSource.HttpDataSourceException) current;
                put(fields, "http_operation_type", http.type);
                put(fields, "http_data_source_reason", http.reason);
                put(fields, "http_uri", http.dataSpec == null || http.dataSpec.uri == null
                        ? null : redact(http.dataSpec.uri.toString()));
            } else if (current instanceof DataSourceException) {
                put(fields, "data_source_reason", ((DataSourceException) current).reason);
            }
            Throwable cause = current.getCause();
            // A throwable that names itself as its cause stops the walk at once instead of using
            // up the depth limit.
            if (cause == current) break;
            current = cause;
        }
    }

    private static String classifyError(PlaybackException error) {
        int code = error.errorCode;
        // The buckets run by thousands: 2xxx is network or IO, 3xxx parsing, 4xxx decoder, 5xxx
        // audio sink and 6xxx DRM; anything else, such as 1xxx or 7000 and up, is "other".
        if (code >= 2000 && code < 3000) return "network_or_io";
        if (code >= 3000 && code < 4000) return "parsing";
        if (code >= 4000 && code < 5000) return "decoder";
        if (code >= 5000 && code < 6000) return "audio_sink";
        if (code >= 6000 && code < 7000) return "drm";
        return "other";
    }

    private void addControllerButtons(JSONObject fields) {
        // Without a view, only controller_available=false is written, so events keep the same key
        // even when no view is attached.
        if (playerView == null) {
            put(fields, "controller_available", false);
            return;
        }
        put(fields, "controller_available", true);
        // The buttons are looked up by the standard media3 UI ids; a custom controller layout
        // without them reports present=false.
        put(fields, "previous_button", viewState(androidx.media3.ui.R.id.exo_prev));
        put(fields, "rewind_button", viewState(androidx.media3.ui.R.id.exo_rew));
        put(fields, "next_button", viewState(androidx.media3.ui.R.id.exo_next));
    }

    private JSONObject viewState(int id) {
        JSONObject fields = new JSONObject();
        View view = playerView.findViewById(id);
        put(fields, "present", view != null);
        if (view != null) {
            // isShown also requires every ancestor to be visible, so it can be false even when the
            // button's own visibility is VISIBLE.
            put(fields, "shown", view.isShown());
            put(fields, "enabled", view.isEnabled());
            put(fields, "clickable", view.isClickable());
            put(fields, "focusable", view.isFocusable());
        }
        return fields;
    }

    private static JSONObject tracksSnapshot(Tracks tracks) {
        JSONObject root = new JSONObject();
        JSONArray groups = new JSONArray();
        // The group index is counted here because the group list itself does not carry indexes.
        int groupIndex = 0;
        for (Tracks.Group group : tracks.getGroups()) {
            JSONObject groupJson = new JSONObject();
            put(groupJson, "index", groupIndex++);
            put(groupJson, "type", trackTypeName(group.getType()));
            put(groupJson, "adaptive_supported", group.isAdaptiveSupported());
            put(groupJson, "selected", group.isSelected());
            JSONArray tracksJson = new JSONArray();
            for (int trackIndex = 0; trackIndex < group.length; trackIndex++) {
                // Each track entry starts from the shared format fields, and then its own
                // selection and support status are added.
                JSONObject track = formatSnapshot(group.getTrackFormat(trackIndex));
                put(track, "index", trackIndex);
                put(track, "selected", group.isTrackSelected(trackIndex));
                // support is the raw format support constant, while supported is the player's
                // boolean verdict for the same track.
                put(track, "support", group.getTrackSupport(trackIndex));
                put(track, "supported", group.isTrackSupported(trackIndex));
                tracksJson.put(track);
            }
            put(groupJson, "tracks", tracksJson);
            groups.put(groupJson);
        }
        put(root, "groups", groups);
        return root;
    }

    /**
     * The values are written raw, so unset numeric fields show the library's unset value
     * (Format.NO_VALUE, which is -1) rather than being left out.
     */
    private static JSONObject formatSnapshot(Format format) {
        JSONObject fields = new JSONObject();
        put(fields, "id", format.id);
        put(fields, "label", format.label);
        put(fields, "language", format.language);
        put(fields, "container_mime_type", format.containerMimeType);
        put(fields, "sample_mime_type", format.sampleMimeType);
        put(fields, "codecs", format.codecs);
        put(fields, "bitrate", format.bitrate);
        put(fields, "average_bitrate", format.averageBitrate);
        put(fields, "peak_bitrate", format.peakBitrate);
        put(fields, "width", format.width);
        put(fields, "height", format.height);
        put(fields, "frame_rate", format.frameRate);
        put(fields, "channel_count", format.channelCount);
        put(fields, "sample_rate", format.sampleRate);

        if (format.drmInitData != null) {
            JSONArray schemes = new JSONArray();
            // Only the scheme UUIDs are listed; the init data payloads are not recorded.
            for (int index = 0; index < format.drmInitData.schemeDataCount; index++) {
                schemes.put(format.drmInitData.get(index).uuid.toString());
            }
            put(fields, "drm_schemes", schemes);
        }
        return fields;
    }

    private static JSONObject timelineSnapshot(Timeline timeline) {
        JSONObject root = new JSONObject();
        put(root, "empty", timeline.isEmpty());
        put(root, "window_count", timeline.getWindowCount());
        put(root, "period_count", timeline.getPeriodCount());
        JSONArray windows = new JSONArray();
        // A single Window instance is reused for each index, which is fine because its values are
        // copied into JSON before the next getWindow call.
        Timeline.Window window = new Timeline.Window();
        // The listing is capped at 32 windows, while window_count still shows the full total.
        for (int index = 0; index < Math.min(timeline.getWindowCount(), 32); index++) {
            timeline.getWindow(index, window);
            JSONObject item = new JSONObject();
            put(item, "index", index);
            put(item, "duration_ms", window.getDurationMs());
            put(item, "seekable", window.isSeekable);
            put(item, "dynamic", window.isDynamic);
            put(item, "live", window.isLive());
            put(item, "media_item", mediaSnapshot(window.mediaItem));
            windows.put(item);
        }
        put(root, "windows", windows);
        return root;
    }

    private static JSONObject mediaSnapshot(MediaItem item) {
        JSONObject fields = new JSONObject();
        // A null item yields an empty object rather than null, so callers can embed the result
        // directly.
        if (item == null) return fields;
        put(fields, "media_id", item.mediaId);
        // The URI and license URI are redacted, while titles and artist are logged as given.
        put(fields, "uri", item.localConfiguration == null
                ? null : redact(item.localConfiguration.uri.toString()));
        put(fields, "mime_type", item.localConfiguration == null
                ? null : item.localConfiguration.mimeType);
        put(fields, "title", item.mediaMetadata.title);
        put(fields, "display_title", item.mediaMetadata.displayTitle);
        put(fields, "artist", item.mediaMetadata.artist);
        if (item.localConfiguration != null
                && item.localConfiguration.drmConfiguration != null) {
            MediaItem.DrmConfiguration drm = item.localConfiguration.drmConfiguration;
            put(fields, "drm_scheme", drm.scheme.toString());
            put(fields, "drm_license_uri",
                    drm.licenseUri == null ? null : redact(drm.licenseUri.toString()));
            put(fields, "drm_multi_session", drm.multiSession);
            put(fields, "drm_force_default_license_uri", drm.forceDefaultLicenseUri);
        }
        return fields;
    }

    private static JSONObject configSnapshot(PlaybackConfig config) {
        JSONObject fields = new JSONObject();
        if (config == null) return fields;
        put(fields, "manifest_type", config.manifestType);
        JSONArray headers = new JSONArray();
        // Header names are kept as given and values are redacted, each stored as a two-element
        // [name, value] array.
        for (PlaybackConfig.Header header : config.manifestHeaders) {
            JSONArray pair = new JSONArray();
            pair.put(header.name);
            pair.put(redact(header.value));
            headers.put(pair);
        }
        put(fields, "manifest_headers", headers);
        if (config.videoConstraints != null) {
            JSONObject constraints = new JSONObject();
            put(constraints, "max_width", config.videoConstraints.maxWidth);
            put(constraints, "max_height", config.videoConstraints.maxHeight);
            put(fields, "video_constraints", constraints);
        }
        if (config.drm != null) {
            JSONObject drm = new JSONObject();
            put(drm, "scheme", config.drm.scheme);
            put(drm, "license_url", redact(config.drm.licenseUrl));
            JSONArray licenseHeaders = new JSONArray();
            for (PlaybackConfig.Header header : config.drm.licenseHeaders) {
                JSONArray pair = new JSONArray();
                pair.put(header.name);
                pair.put(redact(header.value));
                licenseHeaders.put(pair);
            }
            put(drm, "license_headers", licenseHeaders);
            // Only the number of clear keys is recorded, never the keys.
            put(drm, "clear_key_count", config.drm.clearKeys.size());
            put(drm, "license_request_template", redact(config.drm.licenseRequestTemplate));
            put(drm, "license_response_template", redact(config.drm.licenseResponseTemplate));
            put(fields, "drm", drm);
        }
        return fields;
    }

    private static JSONObject deviceSnapshot(Context context) {
        JSONObject fields = new JSONObject();
        put(fields, "android_release", Build.VERSION.RELEASE);
        put(fields, "api_level", Build.VERSION.SDK_INT);
        put(fields, "manufacturer", Build.MANUFACTURER);
        put(fields, "model", Build.MODEL);
        put(fields, "device", Build.DEVICE);
        put(fields, "product", Build.PRODUCT);
        put(fields, "fingerprint", Build.FINGERPRINT);
        put(fields, "app_package", context.getPackageName());
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            put(fields, "app_version_name", info.versionName);
            // getLongVersionCode exists only from API 28 (P), so older devices fall back to the
            // int versionCode field.
            put(fields, "app_version_code", Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? info.getLongVersionCode() : info.versionCode);
        } catch (Throwable throwable) {
            // Any failure to look up the package is recorded as just the exception class name.
            put(fields, "app_version_error", throwable.getClass().getName());
        }
        return fields;
    }

    private static JSONObject codecSnapshot() {
        JSONObject root = new JSONObject();
        JSONArray decoders = new JSONArray();
        try {
            MediaCodecInfo[] infos = new MediaCodecList(MediaCodecList.ALL_CODECS).getCodecInfos();
            // The cap is applied before encoders are skipped; for example 200 platform entries
            // whose first 128 include 50 encoders yield 78 reported decoders, with
            // platform_codec_count 200.
            int limit = Math.min(infos.length, MAX_CODEC_COUNT);
            for (int index = 0; index < limit; index++) {
                MediaCodecInfo info = infos[index];
                if (info.isEncoder()) continue;
                JSONObject codec = new JSONObject();
                put(codec, "name", info.getName());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // The API 29 flags are read through a nested class, so its methods are only
                    // touched on devices that have them.
                    Api29CodecInfo.addFlags(codec, info);
                }
                JSONArray types = new JSONArray();
                String[] supportedTypes = info.getSupportedTypes();
                for (int typeIndex = 0; typeIndex < Math.min(supportedTypes.length, MAX_CODEC_TYPES);
                     typeIndex++) {
                    String mime = supportedTypes[typeIndex];
                    if (!mime.startsWith("audio/") && !mime.startsWith("video/")) continue;
                    JSONObject type = new JSONObject();
                    put(type, "mime_type", mime);
                    // The capability query is wrapped per type, so one failing type records
                    // capabilities_error and the scan goes on with the rest.
                    try {
                        MediaCodecInfo.CodecCapabilities capabilities = info.getCapabilitiesForType(mime);
                        JSONArray profiles = new JSONArray();
                        for (MediaCodecInfo.CodecProfileLevel profileLevel : capabilities.profileLevels) {
                            JSONObject profile = new JSONObject();
                            put(profile, "profile", profileLevel.profile);
                            put(profile, "level", profileLevel.level);
                            profiles.put(profile);
                        }
                        put(type, "profile_levels", profiles);
                        put(type, "color_formats", intArray(capabilities.colorFormats));
                        put(type, "secure_playback", capabilities.isFeatureSupported(
                                MediaCodecInfo.CodecCapabilities.FEATURE_SecurePlayback));
                        put(type, "adaptive_playback", capabilities.isFeatureSupported(
                                MediaCodecInfo.CodecCapabilities.FEATURE_AdaptivePlayback));
                        put(type, "tunneled_playback", capabilities.isFeatureSupported(
                                MediaCodecInfo.CodecCapabilities.FEATURE_TunneledPlayback));
                        if (mime.startsWith("audio/") && capabilities.getAudioCapabilities() != null) {
                            MediaCodecInfo.AudioCapabilities audio = capabilities.getAudioCapabilities();
                            put(type, "max_input_channels", audio.getMaxInputChannelCount());
                            put(type, "sample_rates", intArray(audio.getSupportedSampleRates()));
                            // The range objects are recorded through their toString form.
                            put(type, "bitrate_range", String.valueOf(audio.getBitrateRange()));
                        }
                        if (mime.startsWith("video/") && capabilities.getVideoCapabilities() != null) {
                            MediaCodecInfo.VideoCapabilities video = capabilities.getVideoCapabilities();
                            put(type, "width_alignment", video.getWidthAlignment());
                            put(type, "height_alignment", video.getHeightAlignment());
                            put(type, "supported_widths", String.valueOf(video.getSupportedWidths()));
                            put(type, "supported_heights", String.valueOf(video.getSupportedHeights()));
                            put(type, "supported_frame_rates", String.valueOf(video.getSupportedFrameRates()));
                            put(type, "bitrate_range", String.valueOf(video.getBitrateRange()));
                        }
                    } catch (Throwable throwable) {
                        put(type, "capabilities_error", throwable.getClass().getName());
                    }
                    types.put(type);
                }
                put(codec, "types", types);
                decoders.put(codec);
            }
            // The reported count is the number of decoders actually emitted; the platform count is
            // the raw length before the cap and the encoder filter.
            put(root, "reported_codec_count", decoders.length());
            put(root, "platform_codec_count", infos.length);
        } catch (Throwable throwable) {
            put(root, "inventory_error", throwable.getClass().getName());
        }
        put(root, "decoders", decoders);
        return root;
    }

    private static JSONObject audioSnapshot(Context context) {
        JSONObject fields = new JSONObject();
        try {
            AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            // A missing audio service yields an empty object with no error key.
            if (audio == null) return fields;
            put(fields, "property_output_sample_rate",
                    audio.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE));
            put(fields, "property_output_frames_per_buffer",
                    audio.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER));
            put(fields, "music_active", audio.isMusicActive());
            put(fields, "volume_fixed", audio.isVolumeFixed());
            put(fields, "passthrough_state", "unknown_public_api");
            put(fields, "offload_state", "unknown_no_selected_audio_format");
            put(fields, "tunneling_state", "unknown_public_api");

            JSONArray devices = new JSONArray();
            for (AudioDeviceInfo device : audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
                JSONObject item = new JSONObject();
                put(item, "type", device.getType());
                put(item, "product_name", device.getProductName());
                put(item, "sample_rates", intArray(device.getSampleRates()));
                put(item, "channel_masks", intArray(device.getChannelMasks()));
                put(item, "channel_index_masks", intArray(device.getChannelIndexMasks()));
                put(item, "encodings", intArray(device.getEncodings()));
                devices.put(item);
            }
            put(fields, "output_devices", devices);
            // The Spatializer API exists from API 32 (S_V2), so the call is gated and kept in a
            // nested class.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S_V2) {
                Api32Audio.addSpatializer(fields, audio);
            }
        } catch (Throwable throwable) {
            put(fields, "audio_snapshot_error", throwable.getClass().getName());
        }
        return fields;
    }

    private static JSONObject displaySnapshot(Activity activity) {
        JSONObject fields = new JSONObject();
        try {
            // getDefaultDisplay is used for the display the activity's window manager reports.
            Display display = activity.getWindowManager().getDefaultDisplay();
            if (display == null) return fields;
            put(fields, "name", display.getName());
            put(fields, "refresh_rate", display.getRefreshRate());
            put(fields, "rotation", display.getRotation());
            Display.Mode mode = display.getMode();
            put(fields, "mode_id", mode.getModeId());
            put(fields, "physical_width", mode.getPhysicalWidth());
            put(fields, "physical_height", mode.getPhysicalHeight());
            put(fields, "physical_refresh_rate", mode.getRefreshRate());

            JSONArray modes = new JSONArray();
            for (Display.Mode supportedMode : display.getSupportedModes()) {
                JSONObject item = new JSONObject();
                put(item, "mode_id", supportedMode.getModeId());
                put(item, "width", supportedMode.getPhysicalWidth());
                put(item, "height", supportedMode.getPhysicalHeight());
                put(item, "refresh_rate", supportedMode.getRefreshRate());
                modes.put(item);
            }
            put(fields, "supported_modes", modes);

            Display.HdrCapabilities hdr = display.getHdrCapabilities();
            // The HDR types and luminance values are what the display reports as supported and
            // desired, not what the current content uses.
            put(fields, "hdr_types", intArray(hdr.getSupportedHdrTypes()));
            put(fields, "hdr_max_luminance", hdr.getDesiredMaxLuminance());
            put(fields, "hdr_max_average_luminance", hdr.getDesiredMaxAverageLuminance());
            put(fields, "hdr_min_luminance", hdr.getDesiredMinLuminance());
        } catch (Throwable throwable) {
            put(fields, "display_snapshot_error", throwable.getClass().getName());
        }
        return fields;
    }

    private JSONObject videoOutputSnapshot(Activity activity) {
        JSONObject fields = new JSONObject();
        try {
            View surface = playerView == null ? null : playerView.getVideoSurfaceView();
            put(fields, "player_view_present", playerView != null);
            put(fields, "surface_class", surface == null ? "unavailable" : surface.getClass().getName());
            // -1 marks a missing surface, so it is not mixed up with a surface that has been
            // measured at zero size.
            put(fields, "surface_width", surface == null ? -1 : surface.getWidth());
            put(fields, "surface_height", surface == null ? -1 : surface.getHeight());
            put(fields, "surface_shown", surface != null && surface.isShown());
            // Records whether the window has FLAG_SECURE set, which blocks screenshots and screen
            // recording.
            put(fields, "window_secure", (activity.getWindow().getAttributes().flags
                    & android.view.WindowManager.LayoutParams.FLAG_SECURE) != 0);
        } catch (Throwable throwable) {
            put(fields, "video_output_error", throwable.getClass().getName());
        }
        return fields;
    }

    private static JSONObject memorySnapshot(Context context) {
        JSONObject fields = new JSONObject();
        Runtime runtime = Runtime.getRuntime();
        // The Java heap figures are read from the runtime directly, while the system figures below
        // need the activity service.
        put(fields, "java_max_bytes", runtime.maxMemory());
        put(fields, "java_total_bytes", runtime.totalMemory());
        put(fields, "java_free_bytes", runtime.freeMemory());
        try {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (activityManager != null) {
                ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
                activityManager.getMemoryInfo(info);
                put(fields, "system_available_bytes", info.availMem);
                put(fields, "system_total_bytes", info.totalMem);
                put(fields, "low_memory", info.lowMemory);
                put(fields, "threshold_bytes", info.threshold);
                put(fields, "memory_class_mb", activityManager.getMemoryClass());
            }
        } catch (Throwable throwable) {
            put(fields, "memory_snapshot_error", throwable.getClass().getName());
        }
        return fields;
    }

    private static JSONObject networkSnapshot(Context context) {
        JSONObject fields = new JSONObject();
        try {
            ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivity == null) return fields;
            Network network = connectivity.getActiveNetwork();
            NetworkCapabilities capabilities = network == null ? null
                    : connectivity.getNetworkCapabilities(network);
            put(fields, "active_network", network != null);
            if (capabilities != null) {
                put(fields, "validated", capabilities.hasCapability(
                        NetworkCapabilities.NET_CAPABILITY_VALIDATED));
                put(fields, "internet", capabilities.hasCapability(
                        NetworkCapabilities.NET_CAPABILITY_INTERNET));
                put(fields, "not_metered", capabilities.hasCapability(
                        NetworkCapabilities.NET_CAPABILITY_NOT_METERED));
                // Below API 28 (P) the not-suspended capability is not available, so it is
                // reported as true there.
                put(fields, "not_suspended", Build.VERSION.SDK_INT < Build.VERSION_CODES.P || capabilities.hasCapability(
                        NetworkCapabilities.NET_CAPABILITY_NOT_SUSPENDED));
                put(fields, "wifi", capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI));
                put(fields, "ethernet", capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET));
                put(fields, "cellular", capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR));
                put(fields, "vpn", capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN));
                // The bandwidth values are the platform's link estimates in kbps, not measured
                // throughput.
                put(fields, "downstream_kbps", capabilities.getLinkDownstreamBandwidthKbps());
                put(fields, "upstream_kbps", capabilities.getLinkUpstreamBandwidthKbps());
            }
        } catch (Throwable throwable) {
            put(fields, "network_snapshot_error", throwable.getClass().getName());
        }
        return fields;
    }

    private static JSONArray headersSnapshot(Map<String, List<String>> headers) {
        JSONArray items = new JSONArray();
        if (headers == null) return items;
        int count = 0;
        for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
            // The post-increment emits the first 64 entries; when entry 65 is reached the count is
            // already 64, so the loop breaks.
            if (count++ >= MAX_HEADERS) break;
            JSONObject header = new JSONObject();
            put(header, "name", entry.getKey());
            JSONArray values = new JSONArray();
            if (entry.getValue() != null) {
                // Each value is redacted, and a null value list gives an empty array.
                for (String value : entry.getValue()) values.put(redact(value));
            }
            put(header, "values", values);
            items.put(header);
        }
        return items;
    }

    /**
     * The bytes hold the cause list, any HTTP response metadata, a fresh network snapshot and the
     * full printed stack trace, encoded as UTF-8 JSON.
     */
    private byte[] throwableSnapshot(Throwable throwable) {
        JSONObject root = throwableJson(throwable);
        addHttpErrorPayload(root, throwable);
        put(root, "network", networkSnapshot(context));
        StringWriter stack = new StringWriter();
        throwable.printStackTrace(new PrintWriter(stack));
        put(root, "stack", stack.toString());
        return root.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static void addHttpErrorPayload(JSONObject root, Throwable throwable) {
        Throwable current = throwable;
        for (int index = 0; current != null && index < MAX_CAUSE_DEPTH; index++) {
            if (current instanceof HttpDataSource.InvalidResponseCodeException) {
                HttpDataSource.InvalidResponseCodeException error =
                        (HttpDataSource.InvalidResponseCodeException) current;
                put(root, "http_response_code", error.responseCode);
                put(root, "http_response_message", error.responseMessage);
                put(root, "http_response_headers", headersSnapshot(error.headerFields));
                put(root, "http_response_body_bytes", error.responseBody.length);
                // The response body is replaced by a fixed marker, so only its length reaches the
                // journal.
                put(root, "http_response_body", "omitted_sensitive_payload");
            }
            Throwable cause = current.getCause();
            if (cause == current) break;
            current = cause;
        }
    }

    private static JSONObject throwableJson(Throwable throwable) {
        JSONObject root = new JSONObject();
        JSONArray causes = new JSONArray();
        Throwable current = throwable;
        // Each link records its depth, class and message, up to 16 links, stopping early if a
        // throwable is its own cause.
        for (int index = 0; current != null && index < MAX_CAUSE_DEPTH; index++) {
            JSONObject item = new JSONObject();
            put(item, "depth", index);
            put(item, "class", current.getClass().getName());
            put(item, "message", current.getMessage());
            causes.put(item);
            Throwable cause = current.getCause();
            if (cause == current) break;
            current = cause;
        }
        put(root, "causes", causes);
        return root;
    }

    /**
     * Looks only at the first 24 frames of the current thread's stack, which include getStackTrace
     * and this class's own frames. Of those, only frames whose class name starts with
     * org.peldalin.player are kept, so app frames deeper in the stack are not captured.
     */
    private String appStack(String action, String reason) {
        JSONObject root = new JSONObject();
        put(root, "action", action);
        put(root, "reason", reason);
        put(root, "thread", Thread.currentThread().getName());
        JSONArray frames = new JSONArray();
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        for (int index = 0; index < Math.min(stack.length, 24); index++) {
            StackTraceElement frame = stack[index];
            if (frame.getClassName().startsWith("org.peldalin.player")) frames.put(frame.toString());
        }
        put(root, "app_stack", frames);
        return root.toString();
    }

    private void record(String event, JSONObject fields, JSONObject blob) {
        record(event, fields, blob.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Events after detach are dropped, except the detach event itself; any exception from the
     * journal is swallowed so tracing cannot interrupt playback.
     */
    private void record(String event, JSONObject fields, byte[] blob) {
        if (detached.get() && !"playback_trace_detached".equals(event)) return;
        try {
            DiagnosticsJournal.trace(context, event, fields, blob);
        } catch (Throwable ignored) {
            // Observation MUST remain best-effort and MUST NOT affect playback.
        }
    }

    private static String stateName(int state) {
        if (state == Player.STATE_IDLE) return "IDLE";
        if (state == Player.STATE_BUFFERING) return "BUFFERING";
        if (state == Player.STATE_READY) return "READY";
        if (state == Player.STATE_ENDED) return "ENDED";
        // Values outside the four known states keep their number, for example "UNKNOWN_7", so they
        // stay visible in the trace.
        return "UNKNOWN_" + state;
    }

    private static String dataTypeName(int dataType) {
        if (dataType == C.DATA_TYPE_MEDIA) return "media";
        if (dataType == C.DATA_TYPE_MEDIA_INITIALIZATION) return "media_initialization";
        if (dataType == C.DATA_TYPE_DRM) return "drm";
        if (dataType == C.DATA_TYPE_MANIFEST) return "manifest";
        if (dataType == C.DATA_TYPE_TIME_SYNCHRONIZATION) return "time_synchronization";
        if (dataType == C.DATA_TYPE_MEDIA_PROGRESSIVE_LIVE) return "media_progressive_live";
        return "unknown_" + dataType;
    }

    private static String trackTypeName(int trackType) {
        if (trackType == C.TRACK_TYPE_AUDIO) return "audio";
        if (trackType == C.TRACK_TYPE_VIDEO) return "video";
        if (trackType == C.TRACK_TYPE_TEXT) return "text";
        if (trackType == C.TRACK_TYPE_IMAGE) return "image";
        return "unknown_" + trackType;
    }

    /**
     * A null platform array becomes an empty JSON array rather than null.
     */
    private static JSONArray intArray(int[] values) {
        JSONArray array = new JSONArray();
        if (values == null) return array;
        for (int value : values) array.put(value);
        return array;
    }

    /**
     * Null becomes JSONObject.NULL so the key stays present; a failure such as org.json rejecting
     * a non-finite number leaves the field out instead of throwing.
     */
    private static void put(JSONObject object, String name, Object value) {
        try {
            object.put(name, value == null ? JSONObject.NULL : value);
        } catch (Throwable ignored) {
            // JSON construction is diagnostic-only and must not affect playback.
        }
    }

    /**
     * Null passes through unchanged, so optional URIs and headers stay null instead of reaching
     * the formatter.
     */
    private static String redact(String value) {
        return value == null ? null : PlaybackDiagnosticFormatter.redact(value);
    }

    /**
     * Holds the API 29 codec calls and is reached only under the SDK_INT check in codecSnapshot.
     */
    @RequiresApi(Build.VERSION_CODES.Q)
    private static final class Api29CodecInfo {
        static void addFlags(JSONObject codec, MediaCodecInfo info) {
            put(codec, "hardware_accelerated", info.isHardwareAccelerated());
            put(codec, "software_only", info.isSoftwareOnly());
            put(codec, "vendor", info.isVendor());
            put(codec, "alias", info.isAlias());
            put(codec, "canonical_name", info.getCanonicalName());
        }
    }

    /**
     * Holds the API 32 spatializer calls and is reached only under the SDK_INT check in
     * audioSnapshot; its own catch keeps a spatializer failure separate from the rest of the audio
     * snapshot.
     */
    @RequiresApi(Build.VERSION_CODES.S_V2)
    private static final class Api32Audio {
        static void addSpatializer(JSONObject fields, AudioManager audio) {
            try {
                Spatializer spatializer = audio.getSpatializer();
                put(fields, "spatializer_available", spatializer.isAvailable());
                put(fields, "spatializer_enabled", spatializer.isEnabled());
                put(fields, "spatializer_immersive_level",
                        spatializer.getImmersiveAudioLevel());
            } catch (Throwable throwable) {
                put(fields, "spatializer_error", throwable.getClass().getName());
            }
        }
    }
}
