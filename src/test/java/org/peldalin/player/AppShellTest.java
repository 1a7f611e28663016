/*
 * Checks the activity-side jobs of the app shell under Robolectric with native graphics:
 * cold-start file cleanup and journaling, the UI restart command file, the inactivity close, the
 * APK update flow, Keystore encryption with its probe activities, the DRM probe, and wallpaper
 * conversion. Each test seeds files, preferences or package-manager state, drives real activities
 * or static entry points, and asserts on files written under the app's cache and files
 * directories. Main-looper work runs when the shadow looper is idled, while background effects
 * such as journal writes are checked by await, which polls in real time. Helpers fake signed APK
 * candidates, register system screens and read and write UTF-8 files.
 */
package org.peldalin.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.kivy.android.PythonActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSigningInfo;

/** The app shell's jobs: cold start, journal, UI task, update, Keystore, DRM probe, wallpaper. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppShellTest {
    /**
     * Used both in the installer screen's intent filter and to check the type of the started
     * installer intent.
     */
    private static final String APK_MIME = "application/vnd.android.package-archive";
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void coldStartPreparesFilesJournalsLifecycleAndUiTaskRestartsAndFinishes() throws Exception {
        // Seeds the old layout: logs and a stray state file under .emukodi, plus a current cache
        // log whose content differs from the legacy one.
        File cache = app.getCacheDir();
        File runtime = new File(cache, ".emukodi");
        assertTrue(runtime.mkdirs());
        write(new File(runtime, "peldalin.log"), "legacy\n");
        write(new File(runtime, "peldalin.log.1"), "rotated\n");
        write(new File(runtime, "state.bin"), "stale");
        write(new File(cache, "peldalin.log"), "current\n");
        // Turns journaling on, so lifecycle events are written to the journal checked below.
        write(new File(app.getFilesDir(), ".diagnostics/config.json"), "{\"version\":2,\"level\":\"ON\"}");
        File journal = new File(app.getFilesDir(), ".diagnostics/java/lifecycle.jsonl");
        // A journal past 2 MiB that ends in a line torn by a killed append, then a clean stop.
        StringBuilder filler = new StringBuilder();
        // Each line is just over 1 KB, and the loop stops at 2,200,000 chars, above the 2 MiB
        // (2,097,152 bytes) size the journal must later drop below.
        while (filler.length() < 2_200_000) {
            filler.append("{\"event_type\":\"filler\",\"critical\":false,\"pad\":\"")
                    .append("x".repeat(1000)).append("\"}\n");
        }
        write(journal, filler + "{\"event_type\":\"torn");
        // Records a clean stop before launch; the journal must still hold this event after the
        // start rewrites it.
        DiagnosticsJournal.cleanStop(app);

        // Using the package's launch intent starts the activity the way the launcher would.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        PeldaLinPlayerActivity host =
                Robolectric.buildActivity(PeldaLinPlayerActivity.class, launcher).setup().get();

        // The legacy logs move out of .emukodi, a differing one kept under its hash, and
        // .emukodi comes back empty and private.
        assertEquals("current\n", read(new File(cache, "peldalin.log")));
        // The rotated log moves unchanged, while the legacy log, whose content differs from the
        // current one, is kept under a suffix holding the SHA-256 hex of its text.
        assertEquals("rotated\n", read(new File(cache, "peldalin.log.1")));
        assertEquals("legacy\n", read(new File(cache, "peldalin.log.legacy-" + sha256("legacy\n"))));
        // state.bin must be gone as well, leaving the directory empty and owner-only.
        assertArrayEquals(new String[0], runtime.list());
        assertEquals("rwx------", PosixFilePermissions.toString(Files.getPosixFilePermissions(runtime.toPath())));
        assertEquals("rw-------",
                PosixFilePermissions.toString(Files.getPosixFilePermissions(cache.toPath().resolve("peldalin.log"))));
        assertTrue(new File(app.getFilesDir(), "app/webserver_service.py").isFile());
        File snapshot = new File(app.getFilesDir(), ".android-policy/snapshot.json");
        // The policy snapshot is written in the background, hence the wait before its api_level is
        // read.
        await(snapshot::isFile);
        assertEquals(35, new JSONObject(read(snapshot)).getInt("api_level"));
        await(() -> contains(journal, "\"clean_stop\"", "\"activity_create\"", "\"activity_start\"",
                "\"activity_resume\"", "\"android_system_policy\""));
        // The torn line is dropped and the journal compacted below its 2 MiB limit.
        await(() -> journal.length() < 2L * 1024 * 1024);

        // A malformed command is consumed without effect; polling goes on and takes the next.
        File command = new File(app.getFilesDir(), "ui/ui-command.json");
        // Differs from the accepted command below only in its short request_id.
        write(command, "{\"version\":1,\"action\":\"restart_ui\",\"request_id\":\"0123\"}");
        UiTaskController.startRestartCommandPolling(host);
        // Idling runs the first poll: the file is consumed and mActivity is still the host, so
        // nothing was recreated.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(command.exists());
        assertSame(host, PythonActivity.mActivity);
        write(command, "{\"version\":1,\"action\":\"restart_ui\",\"request_id\":\"0123456789abcdef0123456789abcdef\"}");
        // Idling a second of looper time lets polling run again and pick up the valid command.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(command.exists());
        PythonActivity restarted = PythonActivity.mActivity;
        assertNotSame("the UI was recreated", host, restarted);
        await(() -> contains(journal, "\"restart_command_claimed\"", "\"recreate_requested\"",
                "\"activity_destroy\""));

        // Must finish the activity and journal a finish-and-remove-task step.
        UiTaskController.finishUiTask(restarted);
        assertTrue(restarted.isFinishing());
        await(() -> contains(journal, "\"finish_ui_task\"", "\"finish_and_remove_task\""));
    }

    @Test
    public void aKeyOnTheHostScreenPostponesTheInactivityClose() {
        // With a 30-minute limit, the key at minute 29 restarts the count, so minute 58 is still
        // open, and minute 60, 31 minutes after the key, closes the app.
        NativeUiSettings.setInactivityMinutes(app, 30);
        NativeUiSettings.setInactivityAction(app, NativeUiSettingsPolicy.InactivityAction.CLOSE_APP);
        PeldaLinPlayerActivity host = Robolectric.buildActivity(PeldaLinPlayerActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(29));
        host.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(29));
        assertFalse(host.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertTrue(host.isFinishing());
    }

    @Test
    public void updateGoesThroughPermissionToInstallerAndRefusesWrongCandidates() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        // The installed app gets the same signer as the valid candidates, so only a candidate with
        // another signer differs.
        packages.getInternalMutablePackageInfo(app.getPackageName()).signingInfo = signedBy("0a0b");
        File updates = new File(app.getCacheDir(), "updates");
        // The accepted name carries the version, the ABI list and the release channel.
        File apk = candidate(updates, "player-1.0.1-arm64-v8a_armeabi-v7a_x86_64-release.apk", "1.0.1", "0a0b");
        // These screens let the settings and installer intents resolve on the shadow package
        // manager.
        addScreen(packages, "com.android.settings", Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, null);
        addScreen(packages, "com.android.packageinstaller", Intent.ACTION_VIEW, APK_MIME);

        // Without the install permission, installApk opens the unknown-sources screen for this
        // package and keeps the install pending, so the next resume reports PERMISSION_REQUIRED.
        assertEquals(UpdateInstaller.SETTINGS_STARTED, UpdateInstaller.installApk(activity, apk.getPath()));
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        assertEquals(UpdateInstaller.PERMISSION_REQUIRED, UpdateInstaller.resumePendingInstall(activity));

        packages.setCanRequestPackageInstalls(true);
        // Once the permission is granted, resume opens the installer with a content URI and a read
        // grant; the resume after that reports cancelled and clears the pending install.
        assertEquals(UpdateInstaller.INSTALLER_STARTED, UpdateInstaller.resumePendingInstall(activity));
        Intent installer = shadowOf(activity).getNextStartedActivity();
        assertEquals("content://org.peldalin.player.updates", installer.getDataString().substring(0, 37));
        assertEquals(APK_MIME, installer.getType());
        assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals(UpdateInstaller.INSTALLER_CANCELLED, UpdateInstaller.resumePendingInstall(activity));
        assertEquals(UpdateInstaller.NO_PENDING_INSTALL, UpdateInstaller.resumePendingInstall(activity));

        // Passes for the release channel and matching version; "beta" and "debug" must be refused
        // with the messages below.
        UpdateInstaller.validateCandidate(activity, apk.getPath(), "release", "1.0.1");
        expectRefusal("invalid update policy",
                () -> UpdateInstaller.validateCandidate(activity, apk.getPath(), "beta", "1.0.1"));
        expectRefusal("untrusted update APK",
                () -> UpdateInstaller.validateCandidate(activity, apk.getPath(), "debug", "1.0.1"));
        // This name lacks the ABI and channel part; the next candidate's name says 1.0.2 while its
        // archive says 1.0.1, and the third is signed by another certificate.
        File misnamed = candidate(updates, "player-1.0.1.apk", "1.0.1", "0a0b");
        expectRefusal("invalid update APK path", () -> UpdateInstaller.installApk(activity, misnamed.getPath()));
        File misversioned = candidate(updates, "player-1.0.2-arm64-v8a_armeabi-v7a_x86_64-release.apk", "1.0.1", "0a0b");
        expectRefusal("untrusted update APK", () -> UpdateInstaller.installApk(activity, misversioned.getPath()));
        File foreign = candidate(updates, "player-1.0.3-arm64-v8a_armeabi-v7a_x86_64-release.apk", "1.0.3", "0c0d");
        expectRefusal("untrusted update APK", () -> UpdateInstaller.installApk(activity, foreign.getPath()));
        assertEquals("a refused APK leaves nothing pending",
                UpdateInstaller.NO_PENDING_INSTALL, UpdateInstaller.resumePendingInstall(activity));
    }

    @Test
    public void keystoreRoundTripsAndProbeModesWriteTheirResults() throws Exception {
        byte[] plaintext = "lista kanałów".getBytes(StandardCharsets.UTF_8);
        byte[] aad = "playlist".getBytes(StandardCharsets.UTF_8);
        // The round trip must use the same AAD for encryption and decryption.
        assertArrayEquals(plaintext,
                AndroidKeystoreCrypto.decrypt(AndroidKeystoreCrypto.encrypt(plaintext, aad), aad));

        // Pairs each probe mode with the expected prefix of the result file; an unknown mode must
        // produce a failure line naming IllegalArgumentException.
        String[][] modes = {
            {"self-test", "selfTest=ok distinctCiphertexts=true tamperRejected=true"},
            {"prepare", "prepare=ok envelopeBytes=71"},
            {"verify", "verify=ok persistence=true"},
            {"info", "insideSecureHardware=false;securityLevel=software"},
            {"other", "probe=failed type=IllegalArgumentException message=IllegalArgumentException"},
        };
        File result = new File(app.getFilesDir(), "keystore-probe-result.txt");
        for (String[] mode : modes) {
            // The probe does its work during create(), so the result file is complete before the
            // activity is resumed, and the activity finishes itself.
            Activity probe = Robolectric.buildActivity(KeystoreProbeActivity.class,
                    new Intent(app, KeystoreProbeActivity.class).putExtra("mode", mode[0])).create().get();
            assertTrue(mode[0], read(result).startsWith(mode[1]));
            assertTrue(probe.isFinishing());
        }
    }

    @Test
    public void drmProbeWritesTheSchemesTheHostSupports() throws Exception {
        Robolectric.buildActivity(DrmProbeActivity.class, new Intent(app, DrmProbeActivity.class)).create();
        // Only the format is checked, since which schemes are reported depends on the host
        // runtime.
        assertTrue(read(new File(app.getFilesDir(), "drm-probe-result.txt"))
                .matches("clearkey=(true|false) widevine=(true|false)\n"));
    }

    @Test
    public void bingWallpaperBecomes1280x720PngAndSmallImagesAreRefused() throws Exception {
        // A 1920x1200 JPEG must come out as a 1280x720 PNG; inJustDecodeBounds reads only the
        // header, without decoding pixels.
        byte[] png = BingWallpaperProcessor.transformJpegToPng(jpeg(1920, 1200));
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(png, 0, png.length, bounds);
        assertEquals("image/png", bounds.outMimeType);
        assertEquals(1280, bounds.outWidth);
        assertEquals(720, bounds.outHeight);
        try {
            // 1280x719 is one pixel short in height, so the image must be refused.
            BingWallpaperProcessor.transformJpegToPng(jpeg(1280, 719));
            fail("an image below 1280 x 720 is refused");
        } catch (IllegalArgumentException expected) {
            assertEquals("invalid Bing wallpaper dimensions", expected.getMessage());
        }
    }

    private static byte[] jpeg(int width, int height) {
        // A solid-colour bitmap compressed at JPEG quality 90 gives real JPEG input of the chosen
        // size.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(20, 80, 160));
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, output);
        return output.toByteArray();
    }

    /** An APK file whose archive info the host's package manager gives as the app at a version. */
    private File candidate(File directory, String name, String version, String signer) throws Exception {
        // The file holds only text; the shadow package manager reports the archive info by
        // canonical path, so lookups must resolve to that same path.
        File apk = new File(directory, name);
        write(apk, "apk " + name);
        String[] parts = version.split("\\.");
        PackageInfo info = new PackageInfo();
        info.packageName = app.getPackageName();
        info.versionName = version;
        // For "1.0.1", the version code is 1*10000 + 102400000 + 0*100 + 1 = 102410001.
        info.setLongVersionCode(Integer.parseInt(parts[0]) * 10_000L + 102_400_000L
                + Integer.parseInt(parts[1]) * 100L + Integer.parseInt(parts[2]));
        info.applicationInfo = new ApplicationInfo();
        info.signingInfo = signedBy(signer);
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(apk.getCanonicalPath(), info);
        return apk;
    }

    /**
     * The shadow sets the signatures directly on a new SigningInfo built from the hex string.
     */
    private static SigningInfo signedBy(String certificate) {
        SigningInfo signingInfo = new SigningInfo();
        ((ShadowSigningInfo) Shadow.extract(signingInfo)).setSignatures(
                new Signature[] {new Signature(certificate)});
        return signingInfo;
    }

    /** A system screen the host can start for the action (and APK type). */
    private static void addScreen(ShadowPackageManager packages, String packageName, String action,
            String type) throws Exception {
        ComponentName screen = new ComponentName(packageName, packageName + ".Screen");
        packages.addActivityIfNotPresent(screen);
        IntentFilter filter = new IntentFilter(action);
        // Implicit activity starts resolve only to filters with the DEFAULT category; the settings
        // screen matches the "package:" data URI, and the installer screen matches the APK MIME
        // type.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        if (type != null) filter.addDataType(type);
        else filter.addDataScheme("package");
        packages.addIntentFilterForActivity(screen, filter);
    }

    /**
     * Unlike Runnable, this lets a call throw checked exceptions.
     */
    private interface Call {
        void run() throws Exception;
    }

    /**
     * Passes only if the call throws SecurityException with exactly this message; the
     * AssertionError from fail is not caught here.
     */
    private static void expectRefusal(String message, Call call) throws Exception {
        try {
            call.run();
            fail("refused: " + message);
        } catch (SecurityException expected) {
            assertEquals(message, expected.getMessage());
        }
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Tries up to 200 times, 25 ms apart (about 5 s); the final assert checks the condition
        // once more, so a timeout fails.
        for (int attempt = 0; attempt < 200 && !condition.getAsBoolean(); attempt++) Thread.sleep(25);
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Returns false while the file is missing or unreadable, so await keeps polling.
     */
    private static boolean contains(File file, String... texts) {
        try {
            String content = read(file);
            for (String text : texts) if (!content.contains(text)) return false;
            return true;
        } catch (Exception missing) {
            return false;
        }
    }

    private static String sha256(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte value : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
            // Masking with 0xff turns negative bytes into 0..255, so each byte gives two lowercase
            // hex digits.
            hex.append(String.format("%02x", value & 0xff));
        }
        return hex.toString();
    }

    private static void write(File file, String text) throws Exception {
        // Creates nested parents such as .diagnostics/java; the result is ignored because the
        // directory may already exist.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
