/*
 * Runs StreamPlayerActivity as Python starts it. launch() goes through PlaybackLaunchBridge, then
 * builds the activity from the Intent that the launch started. A loopback HttpServer serves
 * classpath media and records, for each request URI, the X-Token header it carried. Every built
 * player is tracked and torn down in @After, and the server is stopped there too. The helpers walk
 * the window's view tree to find the PlayerView or the visible texts, step the paused main looper
 * in 20 ms slices while waiting, and read the activity's log and the diagnostics journal from
 * disk.
 */
package org.peldalin.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.media3.common.Player;
import androidx.media3.exoplayer.DecoderCounters;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.kivy.android.PythonActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The player as Python starts and drives it, on streams served from 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class StreamPlayerTest {
    private static final String GENERATION = "0123456789abcdef0123456789abcdef";
    /**
     * current_index 0 makes the first channel current, so the overlay's other row is the second
     * channel.
     */
    private static final String MENU = "{\"version\":1,\"generation\":\"" + GENERATION + "\","
            + "\"playlist_name\":\"lista.m3u8\",\"current_index\":0,\"channels\":["
            + "{\"index\":0,\"title\":\"Kanał Jeden\",\"tvg_id\":\"\"},"
            + "{\"index\":1,\"title\":\"Kanał Dwa\",\"tvg_id\":\"\"}]}";

    /**
     * Used by the tuner test, whose stream is a single TS resource.
     */
    private static final String TS_CONFIG = "{\"manifest_type\":\"ts\"}";

    private HttpServer server;
    private String base;
    /** Path and query of each request, with the X-Token header it carried. */
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    /**
     * Every player built by start(), so stopServer can destroy each one.
     */
    private final List<ActivityController<StreamPlayerActivity>> players = new ArrayList<>();

    @Before
    public void serveMedia() throws Exception {
        // Port 0 gives a free loopback port; base records it once the server has started.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // A request without the header is stored as the string "null", which the HLS test
            // checks for segments.
            tokens.put(exchange.getRequestURI().toString(),
                    String.valueOf(exchange.getRequestHeaders().getFirst("X-Token")));
            try (InputStream media = StreamPlayerTest.class.getResourceAsStream("/media" + path)) {
                if (media == null) {
                    // -1 means no response body.
                    exchange.sendResponseHeaders(404, -1);
                } else {
                    byte[] body = media.readAllBytes();
                    exchange.sendResponseHeaders(200, body.length);
                    try (OutputStream out = exchange.getResponseBody()) {
                        out.write(body);
                    }
                }
            }
            exchange.close();
        });
        // A cached thread pool lets the player's manifest and segment requests be served in
        // parallel instead of one at a time on the dispatcher thread.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // The Kivy activity is the context PlaybackLaunchBridge launches from.
        Robolectric.buildActivity(PythonActivity.class).setup();
    }

    @After
    public void stopServer() {
        // Destroying the players releases them, so no playback thread outlives its test.
        for (ActivityController<StreamPlayerActivity> player : players) player.pause().stop().destroy();
        server.stop(0);
        // Clears the static activity reference that setup left behind, so it does not carry into
        // the next test.
        PythonActivity.mActivity = null;
    }

    @Test
    public void hlsLaunchPlaysWithHeadersOnlyOnTheManifest() throws Exception {
        StreamPlayerActivity activity = launch(base + "/hls/index.m3u8",
                "{\"manifest_type\":\"hls\",\"manifest_headers\":[[\"X-Token\",\"abc\"]]}", "k1");
        assertPlaying(activity);
        assertTrue(screenTexts(activity).contains("Kanał Jeden"));
        // The manifest request carried the configured header value.
        assertEquals("abc", tokens.get("/hls/index.m3u8"));
        // Segments go through the stream client, which adds no manifest header.
        assertEquals("null", tokens.get("/hls/seg0.ts"));
    }

    @Test
    public void dashLaunchPlays() throws Exception {
        // A DASH manifest must reach the same playing state as HLS.
        assertPlaying(launch(base + "/dash/manifest.mpd", "{\"manifest_type\":\"mpd\"}", "k1"));
    }

    @Test
    public void unreachableStreamShowsAndLogsItsClassifiedError() throws Exception {
        // As on a device, the app's data path reaches its files through a symlink.
        File data = RuntimeEnvironment.getApplication().getCacheDir().getParentFile();
        // The real directory moves aside and a symlink takes its old path, so the log below is
        // reached through the link.
        File real = new File(data.getPath() + ".real");
        assertTrue(data.renameTo(real));
        Files.createSymbolicLink(data.toPath(), real.toPath());
        int port;
        // A loopback port that was just closed, so nothing is listening on it when the manifest is
        // requested.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = closed.getLocalPort();
        }
        StreamPlayerActivity activity = launch("http://127.0.0.1:" + port + "/hls/index.m3u8",
                "{\"manifest_type\":\"hls\"}", "k1");
        String message = PlaybackDiagnosticFormatter.uiMessage("E_NETWORK");
        // Connection errors can take a while to surface, hence 60 s.
        waitFor(() -> screenTexts(activity).contains(message), 60_000);
        String log = new String(Files.readAllBytes(
                new File(activity.getCacheDir(), "peldalin.log").toPath()), StandardCharsets.UTF_8);
        // The log records both the classified playback error and the failed manifest request.
        assertTrue(log, log.contains("playback_error") && log.contains("code=E_NETWORK"));
        assertTrue(log, log.contains("manifest_http") && log.contains("event=failure"));
    }

    @Test
    public void shortTunerResponseIsRetriedOnceAndAShortRetryFailsAsTheTuner() throws Exception {
        // Port 8001 is the tuner's stream port, the only one the retry acts on. "/live" answers
        // its first request with a short refusal, "/busy" every request.
        HttpServer tuner = bindTunerPort();
        List<String> seen = new CopyOnWriteArrayList<>();
        List<Long> arrivals = new CopyOnWriteArrayList<>();
        byte[] refusal = "no tuner".getBytes(StandardCharsets.US_ASCII);
        byte[] stream;
        try (InputStream media = StreamPlayerTest.class.getResourceAsStream("/media/hls/seg0.ts")) {
            stream = media.readAllBytes();
        }
        tuner.createContext("/", exchange -> {
            arrivals.add(System.nanoTime() / 1_000_000);
            String path = exchange.getRequestURI().getPath();
            seen.add(path);
            // "/busy" always gets the refusal. Any other path gets it only when it is the first
            // request this server sees: /live's first request makes seen.size() 1 and receives the
            // refusal, and its retry receives the stream.
            byte[] body = path.equals("/busy") || seen.size() == 1 ? refusal : stream;
            // Status 200 even for the refusal, so it is judged by its short body alone.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
            exchange.close();
        });
        tuner.setExecutor(Executors.newCachedThreadPool());
        tuner.start();
        try {
            StreamPlayerActivity live = launch("http://127.0.0.1:8001/live", TS_CONFIG, "k1");
            assertPlaying(live);
            // The retry arrived at least the policy's delay after the first request.
            assertTrue(arrivals.get(1) - arrivals.get(0)
                    >= TunerResponseRetryPolicy.SHORT_RESPONSE_RETRY_DELAY_MS);
            // A retry that then succeeds is not reported.
            assertFalse(log(live).contains("tuner_response"));
            // The first player is finished before the second launch.
            press(live, KeyEvent.KEYCODE_BACK);

            StreamPlayerActivity busy = launch("http://127.0.0.1:8001/busy", TS_CONFIG, "k1");
            String message = PlaybackDiagnosticFormatter.uiMessage("E_TUNER");
            waitFor(() -> screenTexts(busy).contains(message), 60_000);
            String log = log(busy);
            assertTrue(log, log.contains("playback_error") && log.contains("code=E_TUNER"));
            // Each load the player makes is two requests, and the second short response is reported.
            List<String> reports = log.lines().filter(line -> line.contains(" tuner_response "))
                    .collect(Collectors.toList());
            // Each reported load accounts for two requests to /busy, so the request count is twice
            // the number of reports.
            assertEquals(2 * reports.size(), Collections.frequency(seen, "/busy"));
            assertTrue(log, reports.get(0).endsWith(
                    " code=E_TUNER length_bytes=8 encoding=hex response_hex=6e6f2074756e6572"));
        } finally {
            // The tuner port is released even if an assertion fails, for other runs waiting in
            // bindTunerPort.
            tuner.stop(0);
        }
    }

    @Test
    public void onlyALaunchAtTheTraceLevelIsTraced() throws Exception {
        // The diagnostics level is read from this file, which the test rewrites before each
        // launch.
        File config = new File(RuntimeEnvironment.getApplication().getFilesDir(), ".diagnostics/config.json");
        config.getParentFile().mkdirs();
        // expires_at is one hour from now, in epoch seconds.
        String level = "{\"version\":2,\"expires_at\":" + (System.currentTimeMillis() / 1000 + 3600)
                + ",\"level\":";
        Files.write(config.toPath(), (level + "\"ON\"}").getBytes(StandardCharsets.UTF_8));
        StreamPlayerActivity untraced = launch(base + "/hls/index.m3u8", "{\"manifest_type\":\"hls\"}", "k1");
        assertPlaying(untraced);
        press(untraced, KeyEvent.KEYCODE_BACK);

        Files.write(config.toPath(), (level + "\"TRACE\"}").getBytes(StandardCharsets.UTF_8));
        StreamPlayerActivity traced = launch(base + "/hls/index.m3u8", "{\"manifest_type\":\"hls\"}", "k1");
        assertPlaying(traced);
        File journal = new File(config.getParentFile(), "java/lifecycle.jsonl");
        // Waiting for the READY transition to be journaled ensures the traced launch has written
        // its entries before they are counted.
        waitFor(() -> journal(journal, "playback_state_transition").stream().anyMatch(
                event -> "READY".equals(event.optJSONObject("fields").optString("state"))), 30_000);
        // The level ON still journals both launches, but only the traced one records a session.
        assertEquals(2, journal(journal, "activity_create").size());
        List<JSONObject> sessions = journal(journal, "playback_environment_snapshot");
        assertEquals(1, sessions.size());
        assertEquals(1, sessions.get(0).getJSONObject("fields").getInt("playback_sequence"));
        // The session's snapshot lies in a blob named by its first trace part.
        File blob = new File(journal.getParentFile(),
                "blobs/" + sessions.get(0).getJSONArray("trace_parts").getString(0));
        JSONObject snapshot = new JSONObject(
                new String(Files.readAllBytes(blob.toPath()), StandardCharsets.UTF_8));
        assertEquals("hls", snapshot.getJSONObject("playback_config").getString("manifest_type"));
        // 15_000 is the minimum buffer that launch() passes to the bridge.
        assertEquals(15_000, snapshot.getJSONObject("construction").getInt("min_buffer_ms"));
        assertTrue(journal(journal, "playback_app_command").stream().anyMatch(
                event -> "prepare".equals(event.optJSONObject("fields").optString("action"))));
    }

    @Test
    public void invalidConfigProbeShowsTheConfigError() {
        Intent probe = new Intent(RuntimeEnvironment.getApplication(), DrmProbeActivity.class)
                .putExtra("mode", "invalid-config");
        // The probe finishes at once after starting the player with a bad config.
        assertTrue(Robolectric.buildActivity(DrmProbeActivity.class, probe).setup().get().isFinishing());
        StreamPlayerActivity activity = start(nextStarted());
        assertTrue(screenTexts(activity).contains(
                PlaybackDiagnosticFormatter.uiMessage("E_CONFIG_PLAYBACK")));
        // No player is created for an invalid config.
        assertNull(playerOf(activity));
    }

    @Test
    public void setupFailureShowsItsOwnCode() throws Exception {
        // An ftp URL fails at setup, before any request is made.
        StreamPlayerActivity activity = launch("ftp://127.0.0.1/hls/index.m3u8",
                "{\"manifest_type\":\"hls\"}", "k1");
        assertTrue(screenTexts(activity).contains(
                PlaybackDiagnosticFormatter.uiMessage("E_CONFIG_STREAM_URL")));
        // The log carries the failing launch's own config.
        assertTrue(log(activity).contains("code=E_CONFIG_STREAM_URL"));
        // The surrounding spaces make this match the whole field, not a longer value.
        assertTrue(log(activity).contains(" manifest_type=hls "));
    }

    @Test
    public void controlBridgeInstallsMenuShowsMessageStopsAndSwitches() throws Exception {
        StreamPlayerActivity activity = launch(base + "/hls/index.m3u8",
                "{\"manifest_type\":\"hls\"}", "k1");
        Player player = playerOf(activity);
        waitFor(() -> player.getPlaybackState() == Player.STATE_READY, 30_000);

        // The menu is installed under the same key k1 that the launch used.
        assertEquals(PlaybackControlBridge.STATUS_ACCEPTED,
                control(PlaybackControlBridge.beginInstallMenu("k1", MENU)));
        // OK opens the channel overlay, and Back closes it again without finishing the player.
        press(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(screenTexts(activity).contains("Kanał Dwa"));
        press(activity, KeyEvent.KEYCODE_BACK);
        assertFalse(screenTexts(activity).contains("Kanał Dwa"));

        assertEquals(PlaybackControlBridge.STATUS_ACCEPTED,
                control(PlaybackControlBridge.beginMessage("Przełączanie: Kanał Dwa")));
        assertTrue(screenTexts(activity).contains("Przełączanie: Kanał Dwa"));

        // A stop carrying another key is rejected and leaves playback untouched; the matching key
        // stops it to IDLE.
        assertEquals(PlaybackControlBridge.STATUS_REJECTED,
                control(PlaybackControlBridge.beginStop("k2")));
        assertEquals(Player.STATE_READY, player.getPlaybackState());
        assertEquals(PlaybackControlBridge.STATUS_ACCEPTED,
                control(PlaybackControlBridge.beginStop("k1")));
        assertEquals(Player.STATE_IDLE, player.getPlaybackState());

        // The query makes a distinct URL. The server serves by path, so the same media plays, and
        // the token map shows the new request.
        String other = base + "/hls/index.m3u8?kanal=2";
        assertEquals(PlaybackControlBridge.STATUS_ACCEPTED, control(PlaybackControlBridge
                .beginSwitch("k1", 1, "Kanał Dwa", "", other, MENU)));
        // The same Player instance now holds the switched-to URL.
        assertEquals(other, player.getCurrentMediaItem().localConfiguration.uri.toString());
        assertPlaying(activity);
        assertTrue(tokens.containsKey("/hls/index.m3u8?kanal=2"));
        assertTrue(screenTexts(activity).contains("Kanał Dwa"));
        // The overlay marks the switched-to channel as current: shown with focus on the row above.
        press(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        press(activity, KeyEvent.KEYCODE_DPAD_UP);
        // The switched-to row uses the configured current-channel color.
        assertEquals(ChannelPanelConfig.load(activity).channels.currentTextColor,
                shownText(activity, "Kanał Dwa").getCurrentTextColor());
    }

    @Test
    public void backFinishesThePlayer() throws Exception {
        StreamPlayerActivity activity = launch(base + "/hls/index.m3u8",
                "{\"manifest_type\":\"hls\"}", "k1");
        press(activity, KeyEvent.KEYCODE_BACK);
        assertTrue(activity.isFinishing());
        // After Back, the PlayerView no longer holds a player.
        assertNull(playerOf(activity));
    }

    @Test
    public void inactivityStopsPlaybackAfterTheSetMinutesWithoutAKey() throws Exception {
        StreamPlayerActivity activity = launch(base + "/hls/index.m3u8",
                "{\"manifest_type\":\"hls\"}", "k1");
        NativeUiSettings.setInactivityMinutes(activity, 30);
        UiInactivityCoordinator.settingsChanged(activity);
        // 29 minutes, then a key press restarts the 30-minute count. After 29 more the player
        // remains, and 2 more bring it to 31 minutes since the key, which stops it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(29));
        press(activity, KeyEvent.KEYCODE_DPAD_UP);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(29));
        assertNotNull(playerOf(activity));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertNull(playerOf(activity));
        assertTrue(activity.isFinishing());
    }

    /** Launches as Python does and starts the activity the launch asked for. */
    private StreamPlayerActivity launch(String url, String config, String key)
            throws Exception {
        // 15_000 is the minimum buffer the traced snapshot reports; the launch key is passed
        // through so later control calls can match it.
        String token = PlaybackLaunchBridge.beginLaunch(url, config, 15_000, 50_000, 2_500, 5_000,
                -1, true, key, "Kanał Jeden", "", "", "");
        // Runs the bridge's main-thread work before waiting on the launch's result.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PlaybackLaunchBridge.STATUS_ACCEPTED, PlaybackLaunchBridge.awaitResult(token, 100));
        // Frees the token's slot once its status is read.
        PlaybackLaunchBridge.release(token);
        // Checks that the launch started StreamPlayerActivity and builds it from that Intent.
        return start(nextStarted());
    }

    private StreamPlayerActivity start(Intent intent) {
        ActivityController<StreamPlayerActivity> player =
                Robolectric.buildActivity(StreamPlayerActivity.class, intent).setup();
        // Registering the controller lets stopServer destroy it after the test.
        players.add(player);
        return player.get();
    }

    private static int control(String token) throws InterruptedException {
        // Idles first so the posted control runs, then reads its status and frees the token.
        shadowOf(Looper.getMainLooper()).idle();
        int status = PlaybackControlBridge.awaitResult(token, 100);
        PlaybackControlBridge.release(token);
        return status;
    }

    /**
     * READY, then the position moves on by half a second of media while both decoders take
     * samples and the audio reaches the sink.
     */
    private static void assertPlaying(Activity activity) throws InterruptedException {
        ExoPlayer player = (ExoPlayer) playerOf(activity);
        assertNotNull(player);
        waitFor(() -> player.getPlaybackState() == Player.STATE_READY, 30_000);
        // Measures 500 ms of media from the position at READY.
        long start = player.getCurrentPosition();
        waitFor(() -> player.getCurrentPosition() >= start + 500, 30_000);
        DecoderCounters video = player.getVideoDecoderCounters();
        DecoderCounters audio = player.getAudioDecoderCounters();
        assertTrue(video != null && video.queuedInputBufferCount > 0);
        // Video must have queued input and audio must have rendered output buffers.
        assertTrue(audio != null && audio.renderedOutputBufferCount > 0);
    }

    /**
     * The main looper is paused: it runs only while idled, and its clock is what the playback
     * thread schedules against, so both move on together here in small steps.
     */
    private static void waitFor(BooleanSupplier condition, long realMs) throws InterruptedException {
        long end = System.currentTimeMillis() + realMs;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // 20 ms of looper time per 5 ms of real sleep.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(5);
        }
    }

    /** Another run on this machine may hold the tuner port for a while. */
    private static HttpServer bindTunerPort() throws Exception {
        // Retries every 200 ms and throws on attempt 600, so it waits roughly two minutes before
        // giving up.
        for (int attempt = 0; ; attempt++) {
            try {
                return HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8001), 0);
            } catch (BindException busy) {
                if (attempt == 600) throw busy;
                Thread.sleep(200);
            }
        }
    }

    private static String log(Activity activity) throws Exception {
        File log = new File(activity.getCacheDir(), "peldalin.log");
        // Returns "" before the log exists, so contains() checks simply fail.
        return log.isFile() ? new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8) : "";
    }

    /** The journal's complete lines of one event type. */
    private static List<JSONObject> journal(File file, String eventType) {
        List<JSONObject> events = new ArrayList<>();
        try {
            String text = file.isFile()
                    ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
            // Cutting at the last newline drops a trailing line still being written. With no
            // newline, lastIndexOf gives -1 and nothing is parsed.
            for (String line : text.substring(0, text.lastIndexOf('\n') + 1).split("\n")) {
                if (line.isEmpty()) continue;
                JSONObject event = new JSONObject(line);
                if (eventType.equals(event.getString("event_type"))) events.add(event);
            }
        } catch (Exception error) {
            // A line that is not valid JSON fails the test instead of being skipped.
            throw new AssertionError(error);
        }
        return events;
    }

    private static Intent nextStarted() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Every start this suite expects targets StreamPlayerActivity.
        assertEquals(StreamPlayerActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static void press(Activity activity, int keyCode) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Player playerOf(Activity activity) {
        List<View> views = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), views);
        for (View view : views) {
            // The first PlayerView in depth-first order. The result is null with no PlayerView, or
            // when the view holds no player.
            if (view instanceof PlayerView) return ((PlayerView) view).getPlayer();
        }
        return null;
    }

    private static TextView shownText(Activity activity, String text) {
        List<View> views = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), views);
        for (View view : views) {
            // Only a visible TextView whose text matches exactly; the first match is returned.
            if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) {
                return (TextView) view;
            }
        }
        // Fails the test, naming the missing text.
        throw new AssertionError(text);
    }

    private static List<String> screenTexts(Activity activity) {
        List<View> views = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), views);
        List<String> texts = new ArrayList<>();
        for (View view : views) {
            // Only shown views count, so hidden overlay rows are left out.
            if (view instanceof TextView && view.isShown()) texts.add(((TextView) view).getText().toString());
        }
        return Collections.unmodifiableList(texts);
    }

    private static void collect(View view, List<View> out) {
        // Pre-order depth-first, with the root first.
        out.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
