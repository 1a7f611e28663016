package org.peldalin.player;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Keeps the foreground web server service running and checks its HTTP health.
 *
 * State transitions are serialised through {@code STATE_LOCK}. A single worker
 * thread owns both the health probe and Android service start/stop operations.
 * On restart the worker waits for the old service to close the local port
 * before requesting its replacement.
 */
public final class ServerServiceController {
    private static final String TAG = "PeldaLin player";
    private static final int PORT = 9119;
    /**
     * Probe intervals are 15 s while the server answers and 30 s once the state is DEGRADED.
     */
    private static final long HEALTHY_PROBE_MS = 15_000L;
    private static final long DEGRADED_PROBE_MS = 30_000L;
    private static final long RESTART_CLOSE_TIMEOUT_MS = 10_000L;
    /**
     * The delay before re-probing after a start doubles from 1 s and is capped at 8 s; see
     * backoffForAttempt.
     */
    private static final long FIRST_BACKOFF_MS = 1_000L;
    private static final long MAX_BACKOFF_MS = 8_000L;
    /**
     * Number of start requests without a passing probe after which the state becomes DEGRADED.
     */
    private static final int MAX_ENSURE_ATTEMPTS = 4;

    /**
     * runStateMachine reads only ENSURE_PENDING, to choose runEnsure over runWatchdog. RESTARTING
     * makes restart refuse a second request. ensureRunning acts only from IDLE or DEGRADED.
     */
    private enum LifecycleState {
        IDLE,
        ENSURE_PENDING,
        STARTING,
        WATCHING,
        BACKOFF,
        RESTARTING,
        DEGRADED,
    }

    /**
     * Guards the state fields below. The worker waits on this lock, and request methods and state
     * changes call notifyAll to wake it.
     */
    private static final Object STATE_LOCK = new Object();
    /**
     * Application context stored by the latest ensureRunning or restart call; the worker does not
     * run any step until this is set.
     */
    private static Context appContext;
    private static Thread lifecycleWorker;
    private static LifecycleState state = LifecycleState.IDLE;
    /**
     * Set by ensureRunning. It is cleared when the worker takes the request, or by restart, which
     * supersedes it.
     */
    private static boolean ensurePending;
    private static boolean restartPending;
    private static int ensureAttempts;
    /**
     * Long.MAX_VALUE means no probe is scheduled, so the worker waits without a timeout until it
     * is notified.
     */
    private static long nextProbeAt = Long.MAX_VALUE;
    private static boolean httpHealthy;
    /**
     * Simple class name of the exception from the last failed start attempt. It is cleared by a
     * passing probe or by a new attempt.
     */
    private static String lastError = "";

    private ServerServiceController() {}

    /**
     * Builds the start intent with the small icon name "icon", a fixed notification title and
     * text, and an empty Python service argument.
     */
    public static Intent buildIntent(Context context) {
        return ServiceWebserver.getDefaultIntent(
                context,
                "icon",
                "PeldaLin player — serwer WWW",
                "Usługa działa w tle; gotowość HTTP jest sprawdzana niezależnie",
                "");
    }

    /**
     * From Android O onward an app in the background must use startForegroundService, and the
     * started service must then move itself to the foreground. The intent carries
     * serviceStartAsForeground for that.
     */
    private static void requestServiceStart(Context context) {
        Intent intent = buildIntent(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
        Log.i(TAG, "Foreground web server service start requested");
    }

    /**
     * Returns true only when the server sends a 200 status line. A refused connect, a connect over
     * 500 ms, a read timeout of 750 ms, an empty reply or any other status all count as unhealthy.
     * Only the first line is read, so the body is ignored. No caller holds STATE_LOCK while this
     * runs, so a slow probe does not block the request methods.
     */
    private static boolean isHttpHealthy() {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("127.0.0.1", PORT), 500);
            socket.setSoTimeout(750);
            OutputStream output = socket.getOutputStream();
            output.write(("GET /health HTTP/1.0\r\nHost: 127.0.0.1\r\nConnection: close\r\n\r\n")
                    .getBytes(StandardCharsets.US_ASCII));
            output.flush();
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
            String status = reader.readLine();
            // Accepts either protocol version, because the request uses 1.0 but the server may
            // reply with 1.1.
            return status != null && (status.startsWith("HTTP/1.0 200")
                    || status.startsWith("HTTP/1.1 200"));
        } catch (IOException | RuntimeException error) {
            return false;
        }
    }

    /**
     * Scans the services reported by ActivityManager for one whose class is ServiceWebserver. A
     * missing manager or list counts as not running.
     */
    private static boolean isServiceRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> services =
                manager == null ? null : manager.getRunningServices(Integer.MAX_VALUE);
        if (services == null) return false;
        String serviceName = ServiceWebserver.class.getName();
        for (ActivityManager.RunningServiceInfo service : services) {
            if (serviceName.equals(service.service.getClassName())) return true;
        }
        return false;
    }

    /**
     * Callers must hold STATE_LOCK. A new worker is created only if none exists or the previous
     * one has ended, for example after an interrupt made runStateMachine return.
     */
    private static void ensureWorkerLocked() {
        if (lifecycleWorker != null && lifecycleWorker.isAlive()) return;
        // One daemon worker runs all probes and service start/stop requests in order.
        lifecycleWorker = new Thread(ServerServiceController::runStateMachine, "peldalin-webserver-lifecycle");
        lifecycleWorker.setDaemon(true);
        lifecycleWorker.start();
    }

    /**
     * Doubles per attempt and caps at MAX_BACKOFF_MS: attempt 1 gives 1000 ms, attempt 2 gives
     * 2000 ms, attempt 3 gives 4000 ms. Math.max keeps the shift non-negative when attempt is 0.
     */
    private static long backoffForAttempt(int attempt) {
        long delay = FIRST_BACKOFF_MS << Math.max(0, attempt - 1);
        return Math.min(delay, MAX_BACKOFF_MS);
    }

    /**
     * Counts every start request, whether or not it threw, because success is only known from a
     * later probe. With a limit of 4, attempts 1 to 3 schedule a backoff probe, and the fourth
     * switches to DEGRADED with the next probe in 30 s.
     */
    private static void scheduleAfterStart() {
        synchronized (STATE_LOCK) {
            ensureAttempts++;
            if (ensureAttempts >= MAX_ENSURE_ATTEMPTS) {
                state = LifecycleState.DEGRADED;
                nextProbeAt = SystemClock.elapsedRealtime() + DEGRADED_PROBE_MS;
            } else {
                state = LifecycleState.BACKOFF;
                nextProbeAt = SystemClock.elapsedRealtime() + backoffForAttempt(ensureAttempts);
            }
            STATE_LOCK.notifyAll();
        }
    }

    /**
     * Called after any passing probe. Resetting the attempt count gives a later outage the full
     * backoff sequence again.
     */
    private static void markHealthy() {
        synchronized (STATE_LOCK) {
            ensureAttempts = 0;
            httpHealthy = true;
            lastError = "";
            state = LifecycleState.WATCHING;
            nextProbeAt = SystemClock.elapsedRealtime() + HEALTHY_PROBE_MS;
            STATE_LOCK.notifyAll();
        }
    }

    /**
     * Starts the service only when the probe fails, so a call while the server already answers
     * costs one probe. A RuntimeException from the install or the start request is recorded in
     * lastError and logged. It still counts as an attempt through scheduleAfterStart. Whether the
     * start worked is decided by the probe that scheduleAfterStart schedules.
     */
    private static void runEnsure(Context context) {
        if (isHttpHealthy()) {
            markHealthy();
            return;
        }
        try {
            synchronized (STATE_LOCK) {
                state = LifecycleState.STARTING;
                httpHealthy = false;
                lastError = "";
            }
            // Bring the private payload up to date before the service is started.
            PrivatePayloadInstaller.ensureCurrent(context);
            requestServiceStart(context);
        } catch (RuntimeException error) {
            synchronized (STATE_LOCK) {
                lastError = error.getClass().getSimpleName();
            }
            Log.e(TAG, "Unable to ensure foreground web server service", error);
        }
        scheduleAfterStart();
    }

    /**
     * Runs when a scheduled probe is due. A pass returns to WATCHING. A failure once the attempts
     * are used up only reschedules the 30 s probe; any other failure leads to another start
     * attempt.
     */
    private static void runWatchdog(Context context) {
        if (isHttpHealthy()) {
            markHealthy();
            return;
        }
        synchronized (STATE_LOCK) {
            httpHealthy = false;
            if (ensureAttempts >= MAX_ENSURE_ATTEMPTS) {
                state = LifecycleState.DEGRADED;
                nextProbeAt = SystemClock.elapsedRealtime() + DEGRADED_PROBE_MS;
                return;
            }
        }
        runEnsure(context);
    }

    /**
     * Polls every 150 ms for up to 10 s until the health probe stops passing. Any failing probe
     * ends the wait, including a non-200 reply. The method returns the same way on timeout, so the
     * caller must probe again to tell the two cases apart.
     */
    private static void waitForPortToClose() {
        long deadline = SystemClock.elapsedRealtime() + RESTART_CLOSE_TIMEOUT_MS;
        while (isHttpHealthy() && SystemClock.elapsedRealtime() < deadline) {
            SystemClock.sleep(150L);
        }
    }

    /**
     * Stops the service, waits for the health probe to fail, then starts a fresh service with a
     * reset attempt count. If the old server still answers after the 10 s wait, the state becomes
     * DEGRADED and no new start is requested.
     */
    private static void runRestart(Context context) {
        synchronized (STATE_LOCK) {
            httpHealthy = false;
        }
        // ``stopService`` only requests the stop; wait for the old service to release the port
        // before starting a new one.
        boolean stopRequested = context.stopService(new Intent(context, ServiceWebserver.class));
        Log.i(TAG, "Foreground web server stop requested; active=" + stopRequested);
        waitForPortToClose();
        // Probes again because waitForPortToClose also returns when its deadline passes.
        if (isHttpHealthy()) {
            Log.e(TAG, "Restart aborted: TCP port " + PORT + " did not close");
            synchronized (STATE_LOCK) {
                state = LifecycleState.DEGRADED;
                nextProbeAt = SystemClock.elapsedRealtime() + DEGRADED_PROBE_MS;
            }
            return;
        }
        // Short grace period after the port has closed.
        SystemClock.sleep(500L);
        synchronized (STATE_LOCK) {
            // Reset so the new service gets the full four attempts even if the old one had used
            // them up.
            ensureAttempts = 0;
        }
        runEnsure(context);
    }

    /**
     * Loops for the life of the worker thread. Under the lock it sleeps until a context exists and
     * either a request is pending or nextProbeAt is reached. It then takes the request and runs
     * the chosen step outside the lock, so probes and sleeps never hold STATE_LOCK. An interrupt
     * ends the loop and the thread.
     */
    private static void runStateMachine() {
        while (true) {
            boolean requestedRestart;
            Context context;
            synchronized (STATE_LOCK) {
                while ((context = appContext) == null
                        || (!restartPending
                                && !ensurePending
                                && SystemClock.elapsedRealtime() < nextProbeAt)) {
                    long now = SystemClock.elapsedRealtime();
                    // Zero means an untimed wait, used when there is no context yet or no probe is
                    // scheduled. Otherwise the wait is the remaining time, at least 1 ms, because
                    // wait(0) would wait forever.
                    long waitMs = (context == null || nextProbeAt == Long.MAX_VALUE)
                            ? 0L
                            : Math.max(1L, nextProbeAt - now);
                    try {
                        if (waitMs == 0L) {
                            STATE_LOCK.wait();
                        } else {
                            STATE_LOCK.wait(waitMs);
                        }
                    } catch (InterruptedException error) {
                        Thread.currentThread().interrupt();
                        return;
                    }
                }
                // A pending restart takes priority; otherwise a pending ensure is consumed here.
                requestedRestart = restartPending;
                restartPending = false;
                if (requestedRestart) state = LifecycleState.RESTARTING;
                if (!requestedRestart && ensurePending) {
                    ensurePending = false;
                }
            }
            if (requestedRestart) {
                runRestart(context);
            } else if (state == LifecycleState.ENSURE_PENDING) {
                runEnsure(context);
            } else {
                runWatchdog(context);
            }
        }
    }

    /** Request an idempotent foreground-service health check. */
    public static void ensureRunning(Context context) {
        // Repeated calls while the worker is starting, backing off or watching only refresh the
        // context and wake the worker, which goes back to waiting. From IDLE or DEGRADED the call
        // queues an immediate ensure. From DEGRADED the attempt count is kept: with 4 used, the
        // new start makes it 5, and a failure returns straight to DEGRADED.
        Context applicationContext = context.getApplicationContext();
        // Runs before STATE_LOCK is taken, so any waiting here does not hold up the worker.
        ColdLaunchRuntime.awaitReady(applicationContext);
        synchronized (STATE_LOCK) {
            appContext = applicationContext;
            if (state == LifecycleState.IDLE || state == LifecycleState.DEGRADED) {
                ensurePending = true;
                if (state == LifecycleState.IDLE) ensureAttempts = 0;
                state = LifecycleState.ENSURE_PENDING;
                nextProbeAt = SystemClock.elapsedRealtime();
            }
            ensureWorkerLocked();
            STATE_LOCK.notifyAll();
        }
        Log.i(TAG, "Foreground web server ensure requested");
    }

    @Deprecated
    public static void start(Context context) {
        // Behaves exactly like ensureRunning.
        ensureRunning(context);
    }

    /** Stop the running service and then start it again on the single worker. */
    public static boolean restart(Context context) {
        // Returns false without queueing anything when a restart is already waiting or running.
        // Otherwise it queues the restart and drops any pending ensure, since runRestart ends in
        // runEnsure anyway. The state stays as it is until the worker marks it RESTARTING.
        Context applicationContext = context.getApplicationContext();
        ColdLaunchRuntime.awaitReady(applicationContext);
        synchronized (STATE_LOCK) {
            if (restartPending || state == LifecycleState.RESTARTING) {
                Log.w(TAG, "Service restart already in progress");
                return false;
            }
            appContext = applicationContext;
            restartPending = true;
            ensurePending = false;
            ensureAttempts = 0;
            ensureWorkerLocked();
            STATE_LOCK.notifyAll();
        }
        return true;
    }

    /**
     * Builds a one-line report such as
     * state=watching;service=true;http=true;attempts=0;worker=true;error= . The fields are copied
     * under the lock, and the service lookup runs after the lock is released.
     */
    public static String diagnosticStatus() {
        LifecycleState currentState;
        int attempts;
        boolean workerAlive;
        boolean healthy;
        String error;
        synchronized (STATE_LOCK) {
            currentState = state;
            attempts = ensureAttempts;
            workerAlive = lifecycleWorker != null && lifecycleWorker.isAlive();
            healthy = httpHealthy;
            error = lastError;
        }
        Context context = appContext;
        return "state=" + currentState.name().toLowerCase()
                + ";service=" + (context != null && isServiceRunning(context))
                + ";http=" + healthy
                + ";attempts=" + attempts
                + ";worker=" + workerAlive
                + ";error=" + error;
    }
}
