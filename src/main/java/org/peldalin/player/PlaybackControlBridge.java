/*
 * Runs player control actions (installing a channel menu, stopping, showing a message, switching
 * channel) on the Android main thread and lets another thread follow each one through a string
 * token. Each begin method wraps a StreamPlayerActivity call, registers a request in the shared
 * map and posts the work to the main looper. The caller then polls awaitResult, may call timeout,
 * reads the error fields after an error, and calls release so the entry can be dropped. Status
 * moves only by compare-and-set, so whichever of the main-thread task and timeout changes it first
 * decides the outcome.
 */
package org.peldalin.player;

import android.os.Handler;
import android.os.Looper;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** Awaitable bridge that runs playback control actions on the main thread. */
public final class PlaybackControlBridge {
    /**
     * Values 0 to 4 are the exported outcomes. 5 and 6 mark a task the main thread has picked up
     * or is applying, and awaitResult or timeout can return them while that is in progress.
     */
    public static final int STATUS_PENDING = 0;
    public static final int STATUS_ACCEPTED = 1;
    public static final int STATUS_REJECTED = 2;
    public static final int STATUS_ERROR = 3;
    public static final int STATUS_TIMEOUT = 4;
    private static final int STATUS_RUNNING = 5;
    private static final int STATUS_APPLYING = 6;
    private static final int MAX_ERROR_MESSAGE = 512;

    /**
     * All begin calls share this map, keyed by a random UUID token. An entry stays until release
     * has been called and the request is terminal, and every public lookup throws
     * IllegalArgumentException once it is gone.
     */
    private static final ConcurrentHashMap<String, ControlRequest> REQUESTS =
            new ConcurrentHashMap<>();

    /**
     * Returns true when the player accepted the request and false when it rejected it; throwing
     * records an error instead.
     */
    private interface ControlAction {
        boolean apply();
    }

    private PlaybackControlBridge() {}

    public static boolean initialize() {
        return true;
    }

    public static String beginInstallMenu(String channelKey,
            String menuInstructions) {
        return begin(() -> StreamPlayerActivity.installChannelMenu(channelKey,
                menuInstructions));
    }

    public static String beginStop(String expectedChannelKey) {
        return begin(() -> StreamPlayerActivity.stopChannelForSwitch(
                expectedChannelKey));
    }

    public static String beginMessage(String message) {
        return begin(() -> StreamPlayerActivity.showChannelSwitchMessage(message));
    }

    public static String beginSwitch(String currentChannelKey, int targetChannelId,
            String title, String logoUrl, String playbackUrl, String menuInstructions) {
        return begin(() -> StreamPlayerActivity.switchChannel(currentChannelKey,
                targetChannelId, title, logoUrl, playbackUrl, menuInstructions));
    }

    private static String begin(ControlAction action) {
        String token = UUID.randomUUID().toString();
        ControlRequest request = new ControlRequest();
        REQUESTS.put(token, request);

        boolean posted = new Handler(Looper.getMainLooper()).post(() -> {
            // A timeout that landed before the main thread ran leaves the status at TIMEOUT, so
            // the action is skipped and only the latch and cleanup run.
            if (!request.status.compareAndSet(STATUS_PENDING, STATUS_RUNNING)) {
                request.completed.countDown();
                removeReleased(token, request);
                return;
            }
            try {
                // timeout can still move RUNNING to TIMEOUT just before this point. Once APPLYING
                // is set it can no longer interfere, so the action's own result or exception
                // decides the outcome.
                if (request.status.compareAndSet(STATUS_RUNNING, STATUS_APPLYING)) {
                    boolean accepted = action.apply();
                    request.status.compareAndSet(STATUS_APPLYING,
                            accepted ? STATUS_ACCEPTED : STATUS_REJECTED);
                }
            } catch (Exception error) {
                request.errorClass = error.getClass().getName();
                request.errorMessage = safeMessage(error.getMessage());
                request.status.compareAndSet(STATUS_APPLYING, STATUS_ERROR);
            } finally {
                request.completed.countDown();
                removeReleased(token, request);
            }
        });
        // If the looper refuses the post, for example while it is quitting, nothing else would
        // count down the latch, so the error is recorded here. The compare-and-set leaves a
        // request that a concurrent timeout already finished unchanged.
        if (!posted && request.status.compareAndSet(STATUS_PENDING, STATUS_ERROR)) {
            request.errorClass = IllegalStateException.class.getName();
            request.errorMessage = "Android main looper rejected playback control";
            request.completed.countDown();
        }
        return token;
    }

    public static int awaitResult(String token, long timeoutMs)
            throws InterruptedException {
        ControlRequest request = requireRequest(token);
        // Each call waits at most 100 ms, so callers poll: a 5000 ms request waits 100 ms, and
        // zero or a negative value returns the current status at once.
        long boundedTimeout = Math.max(0L, Math.min(timeoutMs, 100L));
        if (boundedTimeout > 0) {
            request.completed.await(boundedTimeout, TimeUnit.MILLISECONDS);
        }
        return request.status.get();
    }

    public static int timeout(String token) {
        ControlRequest request = requireRequest(token);
        // Only a request that is not yet applying can be timed out. For an APPLYING or terminal
        // request nothing changes, and the returned status shows its real state.
        boolean changed = request.status.compareAndSet(STATUS_PENDING,
                STATUS_TIMEOUT);
        if (!changed) {
            changed = request.status.compareAndSet(STATUS_RUNNING, STATUS_TIMEOUT);
        }
        if (changed) {
            request.completed.countDown();
        }
        return request.status.get();
    }

    public static String getErrorClass(String token) {
        return requireRequest(token).errorClass;
    }

    public static String getErrorMessage(String token) {
        return requireRequest(token).errorMessage;
    }

    public static void release(String token) {
        ControlRequest request = requireRequest(token);
        request.releaseRequested = true;
        // While the task is still queued or running, removal is left to removeReleased in the
        // main-thread task once the status becomes terminal.
        if (isTerminal(request.status.get())) {
            REQUESTS.remove(token, request);
        }
    }

    private static ControlRequest requireRequest(String token) {
        ControlRequest request = REQUESTS.get(token);
        if (request == null) {
            throw new IllegalArgumentException("Unknown playback control token");
        }
        return request;
    }

    private static void removeReleased(String token, ControlRequest request) {
        if (request.releaseRequested && isTerminal(request.status.get())) {
            REQUESTS.remove(token, request);
        }
    }

    private static boolean isTerminal(int status) {
        return status == STATUS_ACCEPTED || status == STATUS_REJECTED
                || status == STATUS_ERROR || status == STATUS_TIMEOUT;
    }

    /**
     * Keeps the message on one line: NUL, CR and LF become spaces, the result is trimmed and cut
     * to 512 characters, so "a\nb " becomes "a b".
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

    private static final class ControlRequest {
        final AtomicInteger status = new AtomicInteger(STATUS_PENDING);
        /**
         * Opened by the main-thread task, a refused post or timeout; further countDown calls on an
         * already open latch have no effect.
         */
        final CountDownLatch completed = new CountDownLatch(1);
        volatile boolean releaseRequested;
        volatile String errorClass = "";
        volatile String errorMessage = "";
    }
}
