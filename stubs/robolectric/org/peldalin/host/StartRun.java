// Starts the app under Robolectric (the host) as a launcher would: the package's launcher intent
// opens PeldaLinPlayerActivity, then ChannelBrowserActivity.launch gets a sample menu as the
// Python side sends it; then, as Python does after a channel is chosen, PlaybackLaunchBridge
// starts the player on a sample HLS stream served from 127.0.0.1. Prints the texts each screen
// shows and writes PNGs of the windows to target/start.png and target/player.png.
// Run: mvn test -Dtest=StartRun -Dsurefire.failIfNoSpecifiedTests=false
package org.peldalin.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;

import com.sun.net.httpserver.HttpServer;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.peldalin.player.ChannelBrowserActivity;
import org.peldalin.player.PeldaLinPlayerActivity;
import org.peldalin.player.PlaybackLaunchBridge;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartRun {
    static final String SAMPLE_MENU = "{\"version\":1,\"generation\":\"0123456789abcdef0123456789abcdef\","
            + "\"playlist_name\":\"sample.m3u8\",\"current_index\":1,\"channels\":["
            + "{\"index\":0,\"title\":\"TVP 1 HD\",\"tvg_id\":\"tvp1\"},"
            + "{\"index\":1,\"title\":\"Polsat News\",\"tvg_id\":\"polsatnews\"},"
            + "{\"index\":2,\"title\":\"Kino Polska\",\"tvg_id\":\"\"},"
            + "{\"index\":3,\"title\":\"Radio Zet\",\"tvg_id\":\"\"}]}";

    @Test
    public void start() throws Exception {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity host = Robolectric.buildActivity(PeldaLinPlayerActivity.class, launcher).setup().get();
        ChannelBrowserActivity.launch(host, "0123456789abcdef0123456789abcdef", SAMPLE_MENU);
        show(startedOr(host), "target/start.png", 2_000);

        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            try (InputStream media = StartRun.class.getResourceAsStream("/media" + exchange.getRequestURI().getPath());
                 OutputStream out = exchange.getResponseBody()) {
                byte[] body = media == null ? new byte[0] : media.readAllBytes();
                exchange.sendResponseHeaders(media == null ? 404 : 200, media == null ? -1 : body.length);
                out.write(body);
            }
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/hls/index.m3u8";
            PlaybackLaunchBridge.beginLaunch(url, "{\"manifest_type\":\"hls\"}", 15_000, 50_000,
                    2_500, 5_000, -1, true, "polsatnews", "Polsat News", "", SAMPLE_MENU, "");
            shadowOf(Looper.getMainLooper()).idle();
            Activity player = startedOr(host);
            Player exo = find(player.getWindow().getDecorView(), PlayerView.class).getPlayer();
            long end = System.currentTimeMillis() + 30_000;
            while ((exo.getPlaybackState() != Player.STATE_READY || exo.getCurrentPosition() < 500)
                    && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                Thread.sleep(5);
            }
            System.out.println("Player state " + exo.getPlaybackState() + " (3 = ready), position "
                    + exo.getCurrentPosition() + " ms");
            show(player, "target/player.png", 0);
        } finally {
            server.stop(0);
        }
    }

    /** The activity the previous step started, created as the system would, else the host. */
    private static Activity startedOr(Activity host) throws Exception {
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (started == null) return host;
        // Only the next queued intent becomes an activity here, and the activity that started it
        // stays resumed, while the system would pause and stop it once the new one comes to the
        // front.
        return Robolectric.buildActivity(Class.forName(started.getComponent().getClassName())
                .asSubclass(Activity.class), started).setup().get();
    }

    private static void show(Activity screen, String png, long idleMs) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(idleMs));
        View root = screen.getWindow().getDecorView();
        System.out.println("Screen of " + screen.getClass().getSimpleName() + ":");
        printTexts(root);
        // The window is laid out at a fixed 1280 by 720 for the picture, whatever screen size the
        // Robolectric configuration names.
        root.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1280, 720);
        Bitmap bitmap = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Window written to " + png);
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }
}
