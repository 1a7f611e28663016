/*
 * Acts as an OkHttp interceptor that passes requests to any port other than 8001 straight through.
 * For port 8001 it hands the call to TunerResponseRetryPolicy, supplying a sleep function, a call
 * executor, a short-body reader, a response closer and a logger that records the byte count in
 * PlaybackDiagnosticLog under the correlation id. The one-time switching-delay flag is consumed by
 * the first port-8001 request.
 */
package org.peldalin.player;

import android.content.Context;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Interceptor;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.BufferedSource;

/** Transport-layer recovery scoped to exactly one tuner stream request. */
final class EnigmaTunerResponseInterceptor implements Interceptor {
    private static final int ENIGMA_STREAM_PORT = 8001;
    private final Context context;
    private final String correlationId;
    /**
     * getAndSet(false) in intercept lets exactly one port-8001 request see the initial true value,
     * even when calls run concurrently.
     */
    private final AtomicBoolean switchingDelayPending;

    EnigmaTunerResponseInterceptor(Context context, String correlationId, boolean expectSwitchDelay) {
        // Only the application context is kept, so the interceptor never holds on to the component
        // passed in.
        this.context = context.getApplicationContext();
        this.correlationId = correlationId;
        this.switchingDelayPending = new AtomicBoolean(expectSwitchDelay);
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        if (chain.request().url().port() != ENIGMA_STREAM_PORT) return chain.proceed(chain.request());
        return TunerResponseRetryPolicy.execute(
            switchingDelayPending.getAndSet(false),
            EnigmaTunerResponseInterceptor::sleep,
            () -> chain.proceed(chain.request()),
            EnigmaTunerResponseInterceptor::readIfShort,
            Response::close,
            bytesRead -> PlaybackDiagnosticLog.appendTunerResponse(
                context, correlationId, bytesRead));
    }

    /**
     * Returns null when the response is unsuccessful or when at least requiredBytes can be
     * buffered; otherwise it reads and returns the whole, shorter body, which consumes it. A
     * missing body counts as zero bytes.
     */
    private static byte[] readIfShort(Response response, int requiredBytes) throws IOException {
        ResponseBody body = response.body();
        if (!response.isSuccessful()) return null;
        if (body == null) return new byte[0];
        BufferedSource source = body.source();
        return source.request(requiredBytes) ? null : source.readByteArray();
    }

    private static void sleep(long milliseconds) throws IOException {
        try {
            Thread.sleep(milliseconds);
        } catch (InterruptedException interrupted) {
            // The interrupt flag is restored and the interruption is rethrown as an
            // InterruptedIOException, which fits the IOException-only signature.
            Thread.currentThread().interrupt();
            InterruptedIOException error = new InterruptedIOException("tuner response wait interrupted");
            error.initCause(interrupted);
            throw error;
        }
    }
}
