/*
 * Drives QuadPipActivity under Robolectric, both as the options menu opens it and as it is
 * launched directly. A local HttpServer serves classpath media from /media and records each
 * request's path and X-Token header. The activity writes command-N.json files into its .quadpip
 * directory, and the test answers each one by writing a matching result-N.json. The helpers find
 * each tile by its position in the layout, send keys as down/up pairs, and run the main looper
 * either once or in 10 ms steps until a condition holds. Each test must set quad and directory
 * before it calls any helper that reads them.
 */
package org.peldalin.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodec;

/** QuadPiP as the options menu opens it, with the Python side played by writing result files. */
@RunWith(RobolectricTestRunner.class)
public class QuadPipActivityTest {
    /**
     * Both MENU and every result written by result() carry this same generation value.
     */
    private static final String GENERATION = "0123456789abcdef0123456789abcdef";
    /**
     * current_index 1 makes the second channel current, which is why the list opens focused on it
     * and why PiP1's first command carries index 1.
     */
    private static final String MENU = "{\"version\":1,\"generation\":\"" + GENERATION + "\","
            + "\"playlist_name\":\"sample.m3u8\",\"current_index\":1,\"channels\":["
            + "{\"index\":0,\"title\":\"TVP 1 HD\",\"tvg_id\":\"tvp1\"},"
            + "{\"index\":1,\"title\":\"Polsat News\",\"tvg_id\":\"polsatnews\"},"
            + "{\"index\":2,\"title\":\"Kino Polska\",\"tvg_id\":\"\"}]}";

    /**
     * A fresh server per test, bound in startServer and stopped in stopServer.
     */
    private HttpServer server;
    private String base;
    /** "path token" for each request the stream server receives. */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    /**
     * Set by each test after the activity is built; command, result, slot, label and press all
     * read it.
     */
    private QuadPipActivity quad;
    private File directory;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free loopback port, so base is only known after start at
        // the end of this method.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // A request without the header is recorded as "<path> null" through string
            // concatenation.
            requests.add(path + " " + exchange.getRequestHeaders().getFirst("X-Token"));
            try (InputStream media = getClass().getResourceAsStream("/media" + path)) {
                // An unknown path gets a 404, and so does a zero-byte resource. Both send -1,
                // which tells HttpServer there is no body, whereas 0 would mean a chunked body of
                // unknown length.
                byte[] body = media == null ? new byte[0] : media.readAllBytes();
                exchange.sendResponseHeaders(media == null ? 404 : 200, body.length == 0 ? -1 : body.length);
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void optionsMenuOpensQuadPipWhichPlaysReadyTilesMovesAudioAndCancelsOnBack()
            throws Exception {
        // A bare Activity serves as the owner so its shadow can capture the Intent that the menu
        // starts.
        Activity owner = Robolectric.buildActivity(Activity.class).setup().get();
        NativeOptionsMenu.show(owner, ChannelMenuConfig.parse(MENU), 1);
        idle();
        // Choosing the menu's first row is what starts QuadPiP in this test.
        chooseFirst((AlertDialog) ShadowDialog.getLatestDialog());
        Intent started = shadowOf(owner).getNextStartedActivity();
        // A TV's window is never in touch mode.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        // setup() runs the activity through create, start and resume before focus is checked.
        ActivityController<QuadPipActivity> controller =
                Robolectric.buildActivity(QuadPipActivity.class, started).setup();
        quad = controller.get();
        // The command and result files live here; command() and result() resolve their names
        // against it.
        directory = new File(quad.getFilesDir(), ".quadpip");
        idle();
        // The list opens on the menu's current channel, not on its first row.
        assertEquals("Polsat News", ((TextView) quad.getWindow().getDecorView().findFocus()).getText().toString());

        // The channel current in the menu goes to PiP1; the chooser (OK) gives one to PiP2 and PiP3.
        JSONObject first = command(0);
        assertEquals("assign", first.getString("operation"));
        assertEquals(1, first.getInt("index"));
        // Each OK press opens the chooser for the next empty tile, and clicking row `slot` picks a
        // channel for PiP2 (slot 1) and then PiP3 (slot 2).
        for (int slot = 1; slot <= 2; slot++) {
            press(KeyEvent.KEYCODE_DPAD_CENTER);
            AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
            chooser.getListView().performItemClick(null, slot, slot);
            idle();
            assertEquals("assign", command(slot).getString("operation"));
        }

        // An HLS config whose manifest header must reach the server. PiP1 instead gets "{}", which
        // the activity treats as a source error.
        String config = "{\"manifest_type\":\"hls\",\"manifest_headers\":[[\"X-Token\",\"t-1\"]]}";
        result(0, "Polsat News", "{}");
        result(1, "Kino Polska", config);
        result(2, "TVP 1 HD", config);
        // PiP1 was to carry audio but its config is unusable, so no tile has audio and the other
        // two run at the lower profile.
        waitFor(() -> label(1).equals("PiP2 — Kino Polska (profil 540p)")
                && label(2).equals("PiP3 — TVP 1 HD (profil 540p)"));
        assertEquals("PiP1 — Błąd źródła", label(0));
        // Proves the configured header went out on the manifest request.
        assertTrue(requests.contains("/hls/index.m3u8 t-1"));

        // RIGHT hands audio to the next playing tile, LEFT goes back past the failed PiP1 to PiP3.
        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        // The tile's content description is what marks which tile holds audio, so the test waits
        // on it changing.
        waitFor(() -> "PiP2, aktywne audio".contentEquals(slot(1).getContentDescription()));
        assertEquals("PiP2 — Kino Polska", label(1));
        press(KeyEvent.KEYCODE_DPAD_LEFT);
        waitFor(() -> "PiP3, aktywne audio".contentEquals(slot(2).getContentDescription()));
        assertEquals("PiP2, audio wyciszone", slot(1).getContentDescription());

        press(KeyEvent.KEYCODE_BACK);
        assertTrue(quad.isFinishing());
        // Back writes a cancel command for all four slots, including PiP4, which this test never
        // assigned.
        for (int slot = 0; slot < 4; slot++) {
            assertEquals("cancel", command(slot).getString("operation"));
        }
        // The session file named after the launch's session token is removed once the activity
        // finishes.
        assertFalse(new File(directory, "session-" + started.getStringExtra(
                QuadPipActivity.EXTRA_SESSION_TOKEN) + ".json").exists());
        // The window goes away with its list.
        controller.pause().stop().destroy();
    }

    @Test
    public void decoderFailureIsRetriedOnceAtTheLowerProfileThenShowsTheDecoder() throws Exception {
        // The host's H.264 decoder refuses to start, as a device's can; each start notes the label.
        List<String> starts = new CopyOnWriteArrayList<>();
        // Registers a decoder with Robolectric's ShadowMediaCodec whose configure step records
        // PiP1's label at that moment and then throws. As a result, starts lists the label shown
        // during each decoder start.
        ShadowMediaCodec.addDecoder("c2.host.avc.decoder", new ShadowMediaCodec.CodecConfig(512 * 1024, 16,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    @Override
                    public void process(ByteBuffer in, ByteBuffer out) {
                    }

                    @Override
                    public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto,
                            int flags) {
                        starts.add(label(0));
                        throw new IllegalStateException("decoder unavailable");
                    }
                }));
        Activity owner = Robolectric.buildActivity(Activity.class).setup().get();
        // Launched directly instead of through the menu, with the same current channel.
        QuadPipActivity.launch(owner, ChannelMenuConfig.parse(MENU), 1);
        quad = Robolectric.buildActivity(QuadPipActivity.class, shadowOf(owner).getNextStartedActivity())
                .setup().get();
        directory = new File(quad.getFilesDir(), ".quadpip");

        // PiP1 carries audio, so it starts at the full profile; its decoder failure is retried once
        // at the lower profile, and that one's failure is final.
        result(0, "Polsat News", "{\"manifest_type\":\"hls\"}");
        waitFor(() -> label(0).equals("PiP1 — Niedostępny: dekoder"));
        // Exactly two starts: one at the full profile and one retry at 540p, with no third
        // attempt.
        assertEquals(List.of("PiP1 — Uruchamianie: pełny profil", "PiP1 — Uruchamianie: profil 540p"),
                starts);

        // A bad config on a tile that starts at the lower profile is no decoder fault.
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        idle();
        result(1, "Kino Polska", "{}");
        waitFor(() -> label(1).equals("PiP2 — Błąd źródła"));
    }

    /**
     * Passes the adapter's own view of row 0 as the clicked view, then idles so the click's work
     * runs.
     */
    private void chooseFirst(AlertDialog menu) {
        ListView list = menu.getListView();
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        idle();
    }

    /**
     * Reads the slot's command file as UTF-8. It throws if the activity has not yet written it.
     */
    private JSONObject command(int slot) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(
                new File(directory, "command-" + slot + ".json").toPath()), StandardCharsets.UTF_8));
    }

    /** What the Python side writes once it has resolved the channel of a command. */
    private void result(int slot, String title, String config) throws Exception {
        // The result copies assignment_generation and request_id from the slot's current command.
        // The stream URL is always the local HLS manifest.
        JSONObject command = command(slot);
        JSONObject result = new JSONObject()
                .put("version", 1).put("generation", GENERATION).put("slot", slot)
                .put("assignment_generation", command.getInt("assignment_generation"))
                .put("request_id", command.getString("request_id")).put("status", "ready")
                .put("stream_url", base + "/hls/index.m3u8").put("playback_config_json", config)
                .put("channel_title", title).put("tvg_id", "")
                .put("buffer", new JSONObject().put("min_buffer_ms", 1000).put("max_buffer_ms", 4000)
                        .put("playback_buffer_ms", 500).put("rebuffer_ms", 1000)
                        .put("target_buffer_bytes", -1));
        // The whole JSON is written in one go and the stream is closed before the test moves on.
        try (FileOutputStream output = new FileOutputStream(new File(directory, "result-" + slot + ".json"))) {
            output.write(result.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * The tile grid is taken to be the content view's first child, with its children in slot
     * order.
     */
    private ViewGroup slot(int slot) {
        ViewGroup content = quad.findViewById(android.R.id.content);
        return (ViewGroup) ((ViewGroup) content.getChildAt(0)).getChildAt(slot);
    }

    private String label(int slot) {
        // The second child of a tile is its label TextView.
        return ((TextView) slot(slot).getChildAt(1)).getText().toString();
    }

    private void press(int keyCode) {
        // A down and an up event make one key press; the idle afterwards runs whatever the keys
        // posted.
        quad.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        quad.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        idle();
    }

    private static void idle() {
        // Runs only the tasks already due on the paused main looper, without moving its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The players load on their own threads: the main looper's clock moves in small steps. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Gives up after 30 s of real time. Each loop moves the looper clock 10 ms and sleeps 5 ms
        // so the player threads can progress.
        long deadline = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(5);
        }
    }
}
