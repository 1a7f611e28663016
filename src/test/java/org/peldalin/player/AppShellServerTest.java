/*
 * Exercises the app shell's background jobs under Robolectric: installing the private payload,
 * starting the web server service from boot broadcasts, and restarting it. The shell only asks the
 * host to start ServiceWebserver, so each test builds the service from the recorded start intent
 * and then polls ServerServiceController.diagnosticStatus until it reports a watching,
 * HTTP-healthy state. The service field is shared with the @After hook, which destroys whichever
 * instance is live. The await helper moves the shadow clock forward while it polls, so the
 * controller's timed steps come due without real waiting.
 */
package org.peldalin.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSystemClock;

/** The web server, boot and payload jobs of the app shell, with the Kivy service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AppShellServerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Null until a test starts the service; the restart test destroys the first instance itself
     * and reassigns the field to the second.
     */
    private ServiceController<ServiceWebserver> service;

    @After
    public void stopService() {
        // Frees 127.0.0.1:9119 for the next run.
        if (service != null) service.destroy();
    }

    @Test
    public void payloadInstallsOnceForBothCallersAndAgainForAnotherVersion() throws Exception {
        // The payload lands under files/app, with the packaged version string written to
        // .private_version.
        File home = new File(app.getFilesDir(), "app");
        // The activity and the server worker call at once.
        AtomicReference<Throwable> workerError = new AtomicReference<>();
        // The worker stores any throwable rather than losing it with the thread, and the test
        // asserts it is null after join.
        Thread worker = new Thread(() -> {
            try {
                PrivatePayloadInstaller.ensureCurrent(app);
            } catch (Throwable error) {
                workerError.set(error);
            }
        });
        worker.start();
        PrivatePayloadInstaller.ensureCurrent(app);
        worker.join();
        assertNull(workerError.get());
        assertTrue(new File(home, "webserver_service.py").isFile());
        File version = new File(home, ".private_version");
        assertEquals(app.getString(R.string.private_version), read(version));

        // An extra file acts as a marker: it survives when the version matches and is removed when
        // the tree is replaced.
        File pythonFile = new File(home, "settings.json");
        Files.write(pythonFile.toPath(), new byte[] {1});
        PrivatePayloadInstaller.ensureCurrent(app);
        assertTrue("a current payload is left alone", pythonFile.exists());

        // A differing version makes the next call replace the tree, and the staging directory
        // app.new must be gone afterwards.
        Files.write(version.toPath(), "0".getBytes(StandardCharsets.UTF_8));
        PrivatePayloadInstaller.ensureCurrent(app);
        assertFalse("another version is replaced whole", pythonFile.exists());
        assertEquals(app.getString(R.string.private_version), read(version));
        assertTrue(new File(home, "webserver_service.py").isFile());
        assertFalse(new File(app.getFilesDir(), "app.new").exists());
    }

    @Test
    public void bootStartsServerInForegroundHealthyAndRestartReplacesIt() throws Exception {
        File bootLog = new File(app.getFilesDir(), "boot_receiver.log");
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Broadcasts are delivered on the main looper, so idling it is what makes BootReceiver run
        // before the test looks for a start request.
        shadowOf(Looper.getMainLooper()).idle();
        service = startRequestedService();
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals(1, shadowOf(service.get()).getLastForegroundNotificationId());
        assertEquals(R.mipmap.icon, notification.getSmallIcon().getResId());
        assertEquals("PeldaLin player — serwer WWW",
                notification.extras.getString(Notification.EXTRA_TITLE));
        awaitHealthy();
        assertTrue(read(bootLog).contains("service ensure requested action="
                + Intent.ACTION_BOOT_COMPLETED + " state="));

        // A pending update equal to the installed version has its logs cleared on replacement.
        app.getSharedPreferences("verified_update_installer", Context.MODE_PRIVATE).edit()
                .putString("pending_version", "1.0").commit();
        // The pending version "1.0" equals the installed one, so replacement must delete this
        // seeded cache log.
        File cacheLog = new File(app.getCacheDir(), "peldalin.log");
        Files.write(cacheLog.toPath(), new byte[] {1});
        for (String action : new String[] {Intent.ACTION_MY_PACKAGE_REPLACED,
                "android.intent.action.QUICKBOOT_POWERON", "com.htc.intent.action.QUICKBOOT_POWERON"}) {
            app.sendBroadcast(new Intent(action));
        }
        // The explicit component makes this broadcast reach BootReceiver even though the action is
        // unsupported, so it must be logged as ignored.
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED).setClass(app, BootReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
        // The server is already healthy, so this call must record no new start, as checked below.
        ServerServiceController.start(app);
        String log = read(bootLog);
        assertFalse(cacheLog.exists());
        assertFalse("the cleared log starts again", log.contains(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(log.contains("service ensure requested action=android.intent.action.QUICKBOOT_POWERON"));
        assertTrue(log.contains("service ensure requested action=com.htc.intent.action.QUICKBOOT_POWERON"));
        assertTrue(log.contains("service ensure requested action=" + Intent.ACTION_MY_PACKAGE_REPLACED));
        assertTrue(log.contains("ignored unsupported action=" + Intent.ACTION_TIME_CHANGED));
        assertFalse(log.contains("service ensure requested action=" + Intent.ACTION_TIME_CHANGED));
        assertNull("a healthy server is not started again", shadowOf(app).getNextStartedService());

        assertTrue(ServerServiceController.restart(app));
        // A second restart while the first is still in progress must return false.
        assertFalse("one restart at a time", ServerServiceController.restart(app));
        await(() -> shadowOf(app).getNextStoppedService());
        // The shadow only records the stop request, so the test destroys the old instance and
        // builds a new one from the next start intent.
        service.destroy();
        service = startRequestedService();
        awaitHealthy();
    }

    /** Drives the service the controller asked for, as the host starts it. */
    private ServiceController<ServiceWebserver> startRequestedService() {
        Intent intent = await(() -> shadowOf(app).getNextStartedService());
        // Runs create() then startCommand with flags 0 and start id 1, the same order a real start
        // follows.
        return Robolectric.buildService(ServiceWebserver.class, intent).create().startCommand(0, 1);
    }

    private static void awaitHealthy() {
        // The regex must match the whole status, with state=watching as the first field and
        // http=true later; mapping false to null keeps await polling.
        await(() -> ServerServiceController.diagnosticStatus().matches("state=watching;.*;http=true;.*")
                ? Boolean.TRUE : null);
    }

    /** Polls for up to 20 s, moving the host clock on so the controller's timed steps come due. */
    private static <T> T await(Supplier<T> condition) {
        long deadline = System.nanoTime() + 20_000_000_000L;
        while (System.nanoTime() < deadline) {
            T value = condition.get();
            if (value != null) return value;
            // Each attempt adds 250 ms of host time and sleeps 5 ms of real time, so 20 s of wall
            // time covers up to roughly 1000 s of host time.
            ShadowSystemClock.advanceBy(Duration.ofMillis(250));
            try {
                Thread.sleep(5);
            } catch (InterruptedException error) {
                throw new AssertionError(error);
            }
        }
        // The message carries the controller status; the return statement only satisfies the
        // compiler, since fail throws.
        fail("timed out; " + ServerServiceController.diagnosticStatus());
        return null;
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
