/*
 * Drives the channel browser under Robolectric the way the host does: a menu JSON and its
 * generation go into ChannelBrowserActivity.launch, which with config mode 2 draws over the host
 * activity and with mode 1 starts ChannelBrowserActivity. Remote-control key events stand in for
 * the user. Results are read back from the texts of visible views found by walking the window,
 * from the command JSON under files/.player-state, and from the static handoff flags. Mode config,
 * panel ini and guide database must be written before launching, because the browser reads them
 * when it opens.
 */
package org.peldalin.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The channel browser as Python drives it: ChannelBrowserActivity.launch, keys, files. */
@RunWith(RobolectricTestRunner.class)
public class ChannelBrowserTest {
    /**
     * Generation stamped into the menu and echoed in every command; launching with any other
     * generation is refused.
     */
    private static final String GENERATION = "0123456789abcdef0123456789abcdef";
    /**
     * Four channels with current_index 1, so "Polsat News" starts focused and one Down reaches
     * "Kino Polska" at index 2. The playlist name shows in the header as "sample" and matches the
     * playlist_name rows written by writeGuide.
     */
    private static final String MENU = "{\"version\":1,\"generation\":\"" + GENERATION + "\","
            + "\"playlist_name\":\"sample.m3u8\",\"current_index\":1,\"channels\":["
            + "{\"index\":0,\"title\":\"TVP 1 HD\",\"tvg_id\":\"tvp1\"},"
            + "{\"index\":1,\"title\":\"Polsat News\",\"tvg_id\":\"polsatnews\"},"
            + "{\"index\":2,\"title\":\"Kino Polska\",\"tvg_id\":\"\"},"
            + "{\"index\":3,\"title\":\"Radio Zet\",\"tvg_id\":\"\"}]}";

    /**
     * The tests plant config files in this application's files and cache directories and read
     * commands from them.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // A TV remote, not a touch screen: buttons that are not focusable in touch mode take focus.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        // The controller keeps its handoff state in statics, which outlive each test's activities.
        ChannelBrowserActivity.completeSelectionHandoff();
        // Each call drains one handoff, so a flag left by an earlier test cannot satisfy a later
        // assertion; the next line withdraws any update offered before.
        ChannelBrowserActivity.consumeInformationHandoff();
        ChannelBrowserActivity.consumeUpdateHandoff();
        ChannelBrowserActivity.setAvailableUpdate(null, false);
    }

    /**
     * Mode 2 overlays the host, so nothing new is started and every text is read from the host's
     * own window.
     */
    @Test
    public void hostOverlayListsMenuHandsOffSelectionAndRefusesMalformedMenus() throws Exception {
        writeFile(".native-browser/config.json", "{\"version\":1,\"mode\":2}");
        Activity host = Robolectric.buildActivity(PeldaLinPlayerActivity.class).setup().get();
        ChannelBrowserActivity.launch(host, GENERATION, MENU);
        assertTrue(screen(host).containsAll(List.of("sample", "TVP 1 HD", "Polsat News",
                "Kino Polska", "Radio Zet")));
        assertNull(shadowOf(app).getNextStartedActivity());
        // No guide database: the placeholders.
        waitFor(host, "Brak aktualnej audycji");
        assertTrue(screen(host).contains("Brak danych EPG"));

        // A menu without channels and a generation that differs from the menu's both throw, and
        // the overlay already shown is left as it was.
        assertThrows(IllegalArgumentException.class,
                () -> ChannelBrowserActivity.launch(host, GENERATION, "{\"version\":1}"));
        assertThrows(IllegalArgumentException.class, () -> ChannelBrowserActivity.launch(host,
                "ffffffffffffffffffffffffffffffff", MENU));
        // Two entries with index 2 make installChannelMenu return false, and "Radio Zet" is still
        // listed, so a rejected menu does not replace the installed one.
        assertFalse(ChannelBrowserActivity.installChannelMenu(GENERATION,
                MENU.replace("\"index\":3", "\"index\":2")));
        assertTrue(screen(host).contains("Radio Zet"));

        // The current channel has the focus; down moves it to "Kino Polska". While the command
        // cannot be stored, OK changes nothing.
        press(host, KeyEvent.KEYCODE_DPAD_DOWN);
        // A plain file where the .player-state directory belongs makes the command write fail; the
        // checks show that a failed write leaves no pending handoff and keeps the list open.
        File store = new File(app.getFilesDir(), ".player-state");
        assertTrue(store.createNewFile());
        press(host, KeyEvent.KEYCODE_DPAD_CENTER);
        assertFalse(ChannelBrowserActivity.isSelectionHandoffPending());
        assertTrue(screen(host).contains("Kino Polska"));
        // With the blocking file gone, the same OK can store its command.
        assertTrue(store.delete());

        // The stored select carries index 2 and the menu generation, the handoff turns pending and
        // the list leaves the screen.
        press(host, KeyEvent.KEYCODE_DPAD_CENTER);
        JSONObject command = command();
        assertEquals("select", command.getString("operation"));
        assertEquals(2, command.getInt("index"));
        assertEquals(GENERATION, command.getString("generation"));
        assertTrue(ChannelBrowserActivity.isSelectionHandoffPending());
        assertFalse(screen(host).contains("Kino Polska"));

        // Back writes a cancel over the same command file, and the generation is then reported as
        // cancelled.
        press(host, KeyEvent.KEYCODE_BACK);
        assertEquals("cancel", command().getString("operation"));
        assertTrue(ChannelBrowserActivity.isSelectionHandoffCancelled(GENERATION));
    }

    @Test
    public void browserActivityShowsGuideOfFocusedChannelAndHandsOffButtons() throws Exception {
        writeFile(".native-browser/config.json", "{\"version\":1,\"mode\":1}");
        // Seconds since the epoch; every programme in the guide is placed relative to this
        // instant, so the test does not depend on the wall clock.
        long now = System.currentTimeMillis() / 1000L;
        writeGuide(now);
        Activity browser = openBrowser();
        waitFor(browser, "Wydarzenia");
        // The guide maps playlist position 1 to "pn", not to the menu's tvg_id, so matching goes
        // by playlist name and position. For "Polsat News" the detail shows the on-air span
        // now-1800 to now+1800, its category, episode and description, then the next two starts.
        // Each row shows its channel's current programme as start time, " · ", title.
        assertTrue(screen(browser).containsAll(List.of(time(now - 1800) + "–" + time(now + 1800),
                "Kategoria: Informacje\nOdcinek: 12", "Opis dnia",
                time(now + 1800) + "  Sport\n" + time(now + 3600) + "  Pogoda",
                // Rows: the programme now on air of each channel with a guide.
                time(now - 600), " · Teleexpress", time(now - 1800), " · Wydarzenia")));

        // Up moves the focus to the first channel and the guide follows it.
        press(browser, KeyEvent.KEYCODE_DPAD_UP);
        // TVP 1's detail falls back to the placeholder, while its row keeps showing Teleexpress.
        waitFor(browser, "Brak danych EPG");
        assertTrue(screen(browser).contains("Teleexpress"));

        // Up from the first channel reaches "I"; OK there hands the information request over once.
        press(browser, KeyEvent.KEYCODE_DPAD_UP);
        press(browser, KeyEvent.KEYCODE_DPAD_CENTER);
        // The information flag reads true once and false on the second consume, and the player
        // activity is started.
        assertTrue(ChannelBrowserActivity.consumeInformationHandoff());
        assertFalse(ChannelBrowserActivity.consumeInformationHandoff());
        assertEquals(PeldaLinPlayerActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // The update button appears with its label; OK on it hands the update over once.
        ChannelBrowserActivity.setAvailableUpdate("Aktualizacja 2.0", true);
        // Idling runs the main-looper work that applies the new label.
        shadowOf(Looper.getMainLooper()).idle();
        // requestFocus succeeds only because setUp left touch mode.
        assertTrue(button(browser, "Aktualizacja 2.0").requestFocus());
        press(browser, KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(ChannelBrowserActivity.consumeUpdateHandoff());
        assertFalse(ChannelBrowserActivity.consumeUpdateHandoff());

        // One Back only arms the exit, and the window runs out; two within it end the UI task.
        press(browser, KeyEvent.KEYCODE_BACK);
        assertEquals("Naciśnij Back ponownie, aby zamknąć aplikację",
                ShadowToast.getTextOfLatestToast());
        // Three seconds of looper time pass the exit window, so the next Back only arms the exit
        // again and the Back after it finishes the activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        press(browser, KeyEvent.KEYCODE_BACK);
        assertFalse(browser.isFinishing());
        press(browser, KeyEvent.KEYCODE_BACK);
        assertTrue(browser.isFinishing());
    }

    @Test
    public void optionsSurviveRecreationAndInactivityClosesApp() {
        // The options dialog opens with a long press of OK. Each choice clicks a position in
        // whatever list the dialog shows at that moment, so the sequence only makes sense in this
        // order.
        ActivityController<ChannelBrowserActivity> controller = Robolectric.buildActivity(
                ChannelBrowserActivity.class, browserIntent()).setup();
        AlertDialog menu = longPressConfirm(controller.get());
        choose(menu, 1);
        choose(menu, 10 - 5);
        choose(menu, 4);
        choose(menu, 0);
        choose(menu, 5);
        choose(menu, 1);
        menu.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(menu.isShowing());

        // Recreation throws the activity instance away; reading the same labels back afterwards
        // shows the options are stored outside it.
        controller.recreate();
        ChannelBrowserActivity browser = controller.get();
        menu = longPressConfirm(browser);
        ListView list = menu.getListView();
        assertEquals("Czas ukrycia Infobara: 10 s", list.getAdapter().getItem(1));
        assertEquals("Minuty bezczynności: 30 min", list.getAdapter().getItem(4));
        assertEquals("Akcja bezczynności: zamknij aplikację", list.getAdapter().getItem(5));
        menu.dismiss();

        // With 30 idle minutes chosen, 29 minutes leave the activity open and the 30th closes it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(29));
        assertFalse(browser.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertTrue(browser.isFinishing());
    }

    @Test
    public void ownPanelIniRestylesPanelAndBringsBingWallpaper() throws Exception {
        String ini;
        // The bundled default ini is the baseline that every variant below edits.
        try (InputStream in = app.getResources().openRawResource(app.getResources()
                .getIdentifier("channel_panel_default", "raw", app.getPackageName()))) {
            ini = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // A broken file of one's own falls back to the bundled default.
        writeFile("ui/channel-panel.ini", ini.replace("schema=1", "schema=2"));
        Activity fallback = openBrowser();
        assertTrue(screen(fallback).contains("sample"));

        // These edits hide the header, recolour the selected row and name an image file for the
        // background.
        writeFile("ui/channel-panel.ini", ini
                .replace("[header]\nvisible=true", "[header]\nvisible=false")
                .replace("selected_background_color=#FFE8EEF2", "selected_background_color=#FF204080")
                .replace("image=none\nopacity", "image=bing.png\nopacity"));
        Activity browser = openBrowser();
        List<String> shown = screen(browser);
        assertFalse(shown.contains("sample"));
        // The background is set on the row that holds the title TextView; the focused row takes
        // the configured colour 0xFF204080.
        View focusedRow = (View) text(browser, "Polsat News").getParent();
        assertEquals(0xFF204080, ((ColorDrawable) focusedRow.getBackground()).getColor());
        // After opening, the named image exists under files/ui, and some ImageView in the window
        // holds a drawable.
        assertTrue(new File(app.getFilesDir(), "ui/bing.png").isFile());
        assertNotNull(wallpaper(browser.getWindow().getDecorView()));
    }

    /**
     * Launching from the application context starts the activity, but Robolectric only records the
     * intent, so callers build the activity from it themselves.
     */
    private Intent browserIntent() {
        writeFile(".native-browser/config.json", "{\"version\":1,\"mode\":1}");
        ChannelBrowserActivity.launch(app, GENERATION, MENU);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(ChannelBrowserActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private Activity openBrowser() {
        return Robolectric.buildActivity(ChannelBrowserActivity.class, browserIntent()).setup().get();
    }

    /**
     * OK is held down for the long-press timeout before it is released, so the activity sees a
     * long press rather than a plain OK; the newest AlertDialog is then the options menu.
     */
    private AlertDialog longPressConfirm(Activity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        shadowOf(Looper.getMainLooper()).idleFor(
                Duration.ofMillis(ViewConfiguration.getLongPressTimeout()));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(menu.isShowing());
        return menu;
    }

    private static void choose(AlertDialog menu, int position) {
        // A null view with id equal to position is enough to fire the list's click listener;
        // idling runs what the click posts.
        menu.getListView().performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Down, then up, then idle, so handlers posted by the key have run before the caller asserts.
     */
    private static void press(Activity activity, int keyCode) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The guide is read on the panel's worker; its result arrives through the main looper. */
    private static void waitFor(Activity activity, String text) throws InterruptedException {
        // Polls up to 300 × 10 ms, about 3 s of real time, because the worker is a real thread;
        // each idle delivers whatever it has posted. On failure the message lists everything on
        // screen.
        for (int i = 0; i < 300 && !screen(activity).contains(text); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(screen(activity).toString(), screen(activity).contains(text));
    }

    private static List<String> screen(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts, null);
        return texts;
    }

    private static TextView text(Activity activity, String value) {
        List<TextView> views = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), new ArrayList<>(), views);
        for (TextView view : views) if (view.getText().toString().equals(value)) return view;
        throw new AssertionError(value);
    }

    private static Button button(Activity activity, String label) {
        return (Button) text(activity, label);
    }

    /**
     * Depth-first; a view that is not VISIBLE is skipped with its whole subtree, so a hidden
     * header removes its texts. Empty TextViews are left out, and views is filled only when a
     * caller passes a list.
     */
    private static void collect(View view, List<String> texts, List<TextView> views) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).length() > 0) {
            texts.add(((TextView) view).getText().toString());
            if (views != null) views.add((TextView) view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts, views);
            }
        }
    }

    /**
     * Returns the first ImageView with a drawable in depth-first order; any such view counts as
     * the wallpaper.
     */
    private static ImageView wallpaper(View view) {
        if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            return (ImageView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ImageView found = wallpaper(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Re-reads the file on each call, so after Back it sees the cancel that replaced the select.
     */
    private JSONObject command() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(new File(app.getFilesDir(),
                ".player-state/browser-command.json").toPath()), StandardCharsets.UTF_8));
    }

    /**
     * Creates missing parent directories and turns any I/O failure into an AssertionError, so
     * callers need no throws clause.
     */
    private void writeFile(String relativePath, String content) {
        try {
            File file = new File(app.getFilesDir(), relativePath);
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        } catch (Exception error) {
            throw new AssertionError(error);
        }
    }

    /** cache/epg/epg.sqlite in the schema EpgOverlayRepository reads. */
    private void writeGuide(long now) {
        File file = new File(app.getCacheDir(), "epg/epg.sqlite");
        file.getParentFile().mkdirs();
        // Builds a new database file; the tables below carry schema_version 1, channel ids keyed
        // by playlist and position, and programmes with start and stop in epoch seconds.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.execSQL("CREATE TABLE metadata(key TEXT, value TEXT)");
        db.execSQL("CREATE TABLE channels(playlist_name TEXT, position INTEGER, epg_channel_id TEXT)");
        db.execSQL("CREATE TABLE programmes(channel_id TEXT, start_utc INTEGER, stop_utc INTEGER,"
                + " title TEXT, description TEXT, category TEXT, episode TEXT)");
        db.execSQL("INSERT INTO metadata VALUES('schema_version', '1')");
        db.execSQL("INSERT INTO channels VALUES('sample.m3u8', 0, 'tvp1'), ('sample.m3u8', 1, 'pn')");
        Object[][] programmes = {
                {"pn", now - 1800, now + 1800, "Wydarzenia", "Opis dnia", "Informacje", "12"},
                {"pn", now + 1800, now + 3600, "Sport", "", "", ""},
                {"pn", now + 3600, now + 7200, "Pogoda", "", "", ""},
                {"tvp1", now - 600, now + 600, "Teleexpress", "", "", ""}};
        for (Object[] programme : programmes) {
            // The values are bound as arguments, so the long times and strings need no quoting.
            db.execSQL("INSERT INTO programmes VALUES(?, ?, ?, ?, ?, ?, ?)", programme);
        }
        db.close();
    }

    private static String time(long seconds) {
        // Formats as HH:mm in the default locale, the same way the panel's times are expected to
        // look; seconds become milliseconds for Date.
        return new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(seconds * 1000L));
    }
}
