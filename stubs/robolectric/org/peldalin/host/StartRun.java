// Starts the app under Robolectric (the host) as a launcher would: the package's launcher intent
// opens PeldaLinPlayerActivity, then ChannelBrowserActivity.launch gets a sample menu as the
// Python side sends it. Prints the texts the screen shows and writes a PNG of the window to
// target/start.png. Run: mvn test -Dtest=StartRun -Dsurefire.failIfNoSpecifiedTests=false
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

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.peldalin.player.ChannelBrowserActivity;
import org.peldalin.player.PeldaLinPlayerActivity;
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
        // Without the host overlay the browser opens as its own activity, which the host starts.
        Activity screen = host;
        Intent started = shadowOf(host).getNextStartedActivity();
        if (started != null) {
            screen = Robolectric.buildActivity(Class.forName(started.getComponent().getClassName())
                    .asSubclass(Activity.class), started).setup().get();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        View root = screen.getWindow().getDecorView();
        System.out.println("Screen of " + screen.getClass().getSimpleName() + ":");
        printTexts(root);
        root.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1280, 720);
        Bitmap bitmap = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Window written to target/start.png");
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
