/*
 * Lets Python code running under Kivy start StreamPlayerActivity on the Android main thread and
 * follow the launch through a string token. beginLaunch registers a request in the shared map and
 * posts the launch. The caller polls awaitResult, may end a stalled launch with cancel or timeout,
 * reads the error fields after an error, and calls release to drop the entry. Status moves only by
 * compare-and-set, so the first of the task, cancel or timeout to change it decides the result.
 */
package org.peldalin.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.kivy.android.PythonActivity;

/** Awaitable Python-to-Android bridge for starting playback. */
public final class PlaybackLaunchBridge {
    /**
     * Values 0 to 4 are the exported outcomes. 5 and 6 are internal, but awaitResult, cancel or
     * timeout can return them while the launch is in progress.
     */
    public static final int STATUS_PENDING = 0;
    public static final int STATUS_ACCEPTED = 1;
    public static final int STATUS_CANCELLED = 2;
    public static final int STATUS_ERROR = 3;
    public static final int STATUS_TIMEOUT = 4;
    private static final int STATUS_RUNNING = 5;
    private static final int STATUS_LAUNCHING = 6;
    private static final int MAX_ERROR_MESSAGE = 512;

    private static final ConcurrentHashMap<String, LaunchRequest> REQUESTS =
            new ConcurrentHashMap<>();

    private PlaybackLaunchBridge() {}

    public static boolean initialize() {
        return true;
    }

    /**
     * The posted task captures the arguments and passes them unchanged to
     * StreamPlayerActivity.launch. The returned token is the only handle for awaiting, cancelling
     * and releasing.
     */
    public static String beginLaunch(String url, String title, int channelId,
            int groupCount, int groupIndex, int groupChannelCount, int groupPosition,
            boolean channelMenuEnabled, String channelKey, String userAgent,
            String licenseUrl, String subtitleUrl, String manifestType) {
        String token = UUID.randomUUID().toString();
        LaunchRequest request = new LaunchRequest();
        REQUESTS.put(token, request);

        boolean posted = new Handler(Looper.getMainLooper()).post(() -> {
            // A cancel or timeout that won before the main thread picked the task up leaves a
            // terminal status, so the launch is skipped.
            if (!request.status.compareAndSet(STATUS_PENDING, STATUS_RUNNING)) {
                request.completed.countDown();
                return;
            }
            try {
                Context context = resolveContext();
                // cancel and timeout can still act while the context is resolved, and if one wins,
                // launch is never called. Once LAUNCHING is set, neither can change the status.
                if (request.status.compareAndSet(STATUS_RUNNING, STATUS_LAUNCHING)) {
                    StreamPlayerActivity.launch(context, url, title, channelId,
                            groupCount, groupIndex, groupChannelCount, groupPosition,
                            channelMenuEnabled, channelKey, userAgent, licenseUrl,
                            subtitleUrl, manifestType);
                    // ACCEPTED means launch returned without throwing, not that playback started.
                    request.status.compareAndSet(STATUS_LAUNCHING, STATUS_ACCEPTED);
                }
            } catch (Exception error) {
                request.errorClass = error.getClass().getName();
                request.errorMessage = safeMessage(error.getMessage());
                // The failure may come from resolveContext, while the status is still RUNNING, or
                // from launch, while it is LAUNCHING. If a cancel already won, the error text is
                // stored but the status stays CANCELLED.
                if (!request.status.compareAndSet(STATUS_RUNNING, STATUS_ERROR)) {
                    request.status.compareAndSet(STATUS_LAUNCHING, STATUS_ERROR);
                }
            } finally {
                request.completed.countDown();
                if (request.releaseRequested) {
                    REQUESTS.remove(token, request);
                }
            }
        });
        if (!posted && request.status.compareAndSet(STATUS_PENDING, STATUS_ERROR)) {
            request.errorClass = IllegalStateException.class.getName();
            request.errorMessage = "Android main looper rejected playback launch";
            request.completed.countDown();
        }
        return token;
    }

    public static int awaitResult(String token, long timeoutMs)
            throws InterruptedException {
        LaunchRequest request = requireRequest(token);
        // Each call waits at most 100 ms, so callers poll repeatedly, and zero or negative
        // timeouts read the status without waiting.
        long boundedTimeout = Math.max(0L, Math.min(timeoutMs, 100L));
        if (boundedTimeout > 0) {
            request.completed.await(boundedTimeout, TimeUnit.MILLISECONDS);
        }
        return request.status.get();
    }

    public static int cancel(String token) {
        return finishPending(token, STATUS_CANCELLED);
    }

    public static int timeout(String token) {
        return finishPending(token, STATUS_TIMEOUT);
    }

    public static String getErrorClass(String token) {
        return requireRequest(token).errorClass;
    }

    public static String getErrorMessage(String token) {
        return requireRequest(token).errorMessage;
    }

    public static void release(String token) {
        LaunchRequest request = requireRequest(token);
        request.releaseRequested = true;
        int status = request.status.get();
        // Removal is deferred while the task can still run; the finally block in the posted task
        // removes the entry afterwards.
        if (status != STATUS_PENDING && status != STATUS_RUNNING
                && status != STATUS_LAUNCHING) {
            REQUESTS.remove(token, request);
        }
    }

    /**
     * Shared by cancel and timeout. Only PENDING or RUNNING can be finished, so a call after
     * ACCEPTED returns 1 unchanged and one during LAUNCHING returns 6.
     */
    private static int finishPending(String token, int terminalStatus) {
        LaunchRequest request = requireRequest(token);
        boolean changed = request.status.compareAndSet(STATUS_PENDING,
                terminalStatus);
        if (!changed) {
            changed = request.status.compareAndSet(STATUS_RUNNING, terminalStatus);
        }
        if (changed) {
            request.completed.countDown();
        }
        return request.status.get();
    }

    private static LaunchRequest requireRequest(String token) {
        LaunchRequest request = REQUESTS.get(token);
        if (request == null) {
            throw new IllegalArgumentException("Unknown playback launch token");
        }
        return request;
    }

    /**
     * Prefers the Kivy activity and falls back to the Kivy service instance, read by reflection. A
     * missing class, or a null or non-Context service, ends in an exception that the posted task
     * records as ERROR.
     */
    private static Context resolveContext() throws ReflectiveOperationException {
        PythonActivity activity = PythonActivity.mActivity;
        if (activity != null) {
            return activity;
        }
        Object service = Class.forName("org.kivy.android.PythonService")
                .getField("mService")
                .get(null);
        if (service instanceof Context) {
            return (Context) service;
        }
        throw new IllegalStateException("Android context is unavailable");
    }

    /**
     * NUL, CR and LF become spaces, the text is trimmed and cut to 512 characters, and null or
     * empty input gets a fixed placeholder.
     */
    private static String safeMessage(String message) {
        if (message == null || message.isEmpty()) {
            return "No Java exception message";
        }
        String sanitized = message.replace('\0', ' ').replace('\r', ' ')
                .replace('\n', ' ').trim();
        return sanitized.length() <= MAX_ERROR_MESSAGE ? sanitized
                : sanitized.substring(0, MAX_ERROR_MESSAGE);
    }

    private static final class LaunchRequest {
        final AtomicInteger status = new AtomicInteger(STATUS_PENDING);
        /**
         * Opened by the task, a refused post, cancel or timeout; later countDown calls on an open
         * latch do nothing.
         */
        final CountDownLatch completed = new CountDownLatch(1);
        volatile boolean releaseRequested;
        volatile String errorClass = "";
        volatile String errorMessage = "";
    }
}
