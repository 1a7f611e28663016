/*
 * Builds a ready-to-use ExoPlayer from a QuadPipStateStore result, with buffering, audio decoder
 * choice, video size caps, media source, HTTP stack and DRM all taken from the stored state and
 * its parsed PlaybackConfig. create is the entry point: it parses the config, sizes the load
 * control, builds the player, then uses buildMediaItem and buildSourceFactory, which both switch
 * on the same manifest type so the MIME type and the source factory agree. The player, config and
 * optional trace are handed to the caller in a PreparedPlayer, whose release tears them down in
 * the same order create uses when setup fails.
 */
package org.peldalin.player;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.datasource.okhttp.OkHttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.dash.DashMediaSource;
import androidx.media3.exoplayer.dash.DefaultDashChunkSource;
import androidx.media3.exoplayer.drm.DefaultDrmSessionManager;
import androidx.media3.exoplayer.drm.DrmSessionManager;
import androidx.media3.exoplayer.drm.ExoMediaDrm;
import androidx.media3.exoplayer.drm.FrameworkMediaDrm;
import androidx.media3.exoplayer.hls.HlsDataSourceFactory;
import androidx.media3.exoplayer.hls.HlsMediaSource;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.source.MediaSource;

import java.io.File;
import java.util.Collections;
import java.util.UUID;

import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;

final class QuadPipMediaFactory {
    private QuadPipMediaFactory() {}

    static PreparedPlayer create(Context context, QuadPipStateStore.Result state, boolean lowerProfile) {
        // Parsed before the try, so the catch can always destroy it; the caller owns the config
        // only once a PreparedPlayer is returned.
        PlaybackConfig config = PlaybackConfig.parse(state.playbackConfigJson);
        // Both stay null until created, which lets the catch tell how far setup got before
        // failing.
        ExoPlayer player = null;
        PlaybackTraceDiagnostics trace = null;
        try {
            DefaultLoadControl.Builder load = new DefaultLoadControl.Builder()
                    .setBufferDurationsMs(
                            state.buffer.minBufferMs, state.buffer.maxBufferMs,
                            state.buffer.playbackBufferMs, state.buffer.rebufferMs);
            // Zero or a negative value leaves the load control's default byte target in place.
            if (state.buffer.targetBufferBytes > 0) {
                load.setTargetBufferBytes(state.buffer.targetBufferBytes);
            }
            // The decision depends on whether the stream uses DRM, and the same decision is handed
            // to the trace below.
            AudioDecoderPolicy.Decision audioDecoder = AudioDecoderPolicy.decide(
                    PlayerSettings.softwareAudioDecoderEnabled(context), config.drm != null);
            AudioPreferenceRenderersFactory renderers = new AudioPreferenceRenderersFactory(
                    context, audioDecoder);
            player = new ExoPlayer.Builder(context, renderers).setLoadControl(load.build()).build();
            // lowerProfile caps video size even when the config has no constraints; without
            // lowerProfile this branch only runs when videoConstraints is set, so reading its
            // fields is safe. Example: constraints of 1920x1080 with lowerProfile give 960x540,
            // constraints of 640x360 stay 640x360, and no constraints give 960x540.
            if (config.videoConstraints != null || lowerProfile) {
                int maxWidth = lowerProfile
                        ? QuadPipRetryPolicy.lowerMaxWidth(config.videoConstraints)
                        : config.videoConstraints.maxWidth;
                int maxHeight = lowerProfile
                        ? QuadPipRetryPolicy.lowerMaxHeight(config.videoConstraints)
                        : config.videoConstraints.maxHeight;
                player.setTrackSelectionParameters(player.getTrackSelectionParameters()
                        .buildUpon()
                        .setMaxVideoSize(maxWidth, maxHeight)
                        .build());
            }
            MediaItem item = buildMediaItem(context, state.streamUrl, config);
            // Tracing needs an Activity; with any other context trace stays null and every trace
            // call below is skipped.
            if (context instanceof Activity) {
                trace = PlaybackTraceDiagnostics.attachIfTrace(
                        (Activity) context,
                        player,
                        null,
                        config,
                        item,
                        state.streamUrl,
                        state.requestId,
                        state.buffer.minBufferMs,
                        state.buffer.maxBufferMs,
                        state.buffer.playbackBufferMs,
                        state.buffer.rebufferMs,
                        state.buffer.targetBufferBytes,
                        audioDecoder);
            }
            if (trace != null) {
                trace.command("setMediaSource", "quad_pip_create");
            }
            // A new source factory is built for each player, so each gets its own HTTP clients,
            // origin tracker and DRM session manager.
            player.setMediaSource(buildSourceFactory(context, state.streamUrl, config).createMediaSource(item));
            return new PreparedPlayer(player, config, trace);
        } catch (Throwable error) {
            if (trace != null) {
                trace.command("release", "quad_pip_create_failure");
            }
            if (player != null) {
                player.release();
            }
            if (trace != null) {
                trace.detach("quad_pip_create_failure");
            }
            config.destroy();
            throw error;
        }
    }

    static MediaItem buildMediaItem(Context context, String streamUrl, PlaybackConfig config) {
        Uri uri = Uri.parse(streamUrl);
        String scheme = uri.getScheme();
        // A URL with no scheme has a null scheme and is rejected here too, as is any scheme other
        // than http or https.
        if (!"http".equals(scheme) && !"https".equals(scheme)) {
            throw new IllegalArgumentException("E_CONFIG_STREAM_URL");
        }
        MediaItem.Builder builder = new MediaItem.Builder().setUri(uri);
        // Any other manifest type sets no MIME type, leaving ExoPlayer to infer the format from
        // the URI.
        if ("hls".equals(config.manifestType)) {
            builder.setMimeType(MimeTypes.APPLICATION_M3U8);
        } else if ("mpd".equals(config.manifestType)) {
            builder.setMimeType(MimeTypes.APPLICATION_MPD);
        }
        if (config.drm != null) {
            UUID drmUuid = drmUuid(config.drm.scheme);
            MediaItem.DrmConfiguration.Builder drm = new MediaItem.DrmConfiguration.Builder(drmUuid)
                    .setMultiSession(config.drm.clearKeys.size() > 1);
            // On a debuggable build, a PlayReady item carries no license URI even when one is
            // configured, so its license request URL comes only from DrmHttpCallback; otherwise a
            // non-empty license URL is forced over any URL found in the stream itself.
            boolean diagnosticPlayReady = C.PLAYREADY_UUID.equals(drmUuid) && isDebugBuild(context);
            if (!config.drm.licenseUrl.isEmpty() && !diagnosticPlayReady) {
                drm.setLicenseUri(config.drm.licenseUrl)
                        .setForceDefaultLicenseUri(true);
            }
            builder.setDrmConfiguration(drm.build());
        }
        return builder.build();
    }

    private static MediaSource.Factory buildSourceFactory(Context context, String streamUrl, PlaybackConfig config) {
        // Shared between the manifest interceptor, which records origins of successful manifest
        // responses, and the DRM callback that receives them.
        ManifestOriginTracker manifestOrigins = new ManifestOriginTracker();
        PlayReadyRequestMetadata playReadyMetadata = new PlayReadyRequestMetadata();
        OkHttpClient client = new OkHttpClient.Builder().build();
        OkHttpDataSource.Factory upstream = new OkHttpDataSource.Factory(client);
        // Derived from the plain client with newBuilder, then pinned to HTTP/1.1 and given an
        // interceptor that only this manifest client runs.
        OkHttpClient http11Client = client.newBuilder()
                .protocols(Collections.singletonList(Protocol.HTTP_1_1))
                .addNetworkInterceptor(chain -> {
                    Request original = chain.request();
                    Request.Builder request = original.newBuilder();
                    // As a network interceptor this runs once per network hop, so after a redirect
                    // to another origin the manifest headers are removed again.
                    boolean sameOrigin = ManifestRequestPolicy.isSameOrigin(
                            streamUrl, original.url().toString());
                    // Manifest headers are only sent to the stream's own origin.
                    for (PlaybackConfig.Header header : config.manifestHeaders) {
                        if (sameOrigin) {
                            request.header(header.name, header.value);
                        } else {
                            request.removeHeader(header.name);
                        }
                    }
                    okhttp3.Response response = chain.proceed(request.build());
                    // Only successful responses are recorded, using the final request URL, which
                    // after redirects may differ from the stream URL.
                    if (response.isSuccessful()) {
                        manifestOrigins.record(response.request().url().toString());
                    }
                    return response;
                })
                .build();
        OkHttpDataSource.Factory manifest = new OkHttpDataSource.Factory(http11Client);
        MediaSource.Factory factory;
        // Only HLS and DASH send manifests through the header-adding client; other types load
        // everything through the plain client, so manifest headers and origin recording do not
        // apply to them.
        if ("hls".equals(config.manifestType)) {
            // Manifests go through the HTTP/1.1 client, everything else through the plain one.
            HlsDataSourceFactory hlsFactory = dataType -> (dataType == C.DATA_TYPE_MANIFEST ? manifest : upstream)
                    .createDataSource();
            factory = new HlsMediaSource.Factory(hlsFactory);
        } else if ("mpd".equals(config.manifestType)) {
            factory = new DashMediaSource.Factory(
                    new DefaultDashChunkSource.Factory(upstream), manifest);
        } else {
            factory = new DefaultMediaSourceFactory(upstream);
        }
        if (config.drm != null) {
            DrmSessionManager sessionManager = buildDrmSessionManager(
                    context, config.drm, manifestOrigins, playReadyMetadata, null, null);
            // The same session manager is returned for every media item this factory creates.
            factory.setDrmSessionManagerProvider(mediaItem -> sessionManager);
        }
        return factory;
    }

    /**
     * licenseLog, when not null, gets the licence exchange on debuggable builds; diagnosticSink,
     * when not null, gets the callback's diagnostic lines.
     */
    static DrmSessionManager buildDrmSessionManager(
            Context context,
            PlaybackConfig.Drm drm,
            ManifestOriginTracker manifestOrigins,
            PlayReadyRequestMetadata playReadyMetadata,
            File licenseLog,
            DrmHttpCallback.DiagnosticSink diagnosticSink) {
        // Throws E_DRM_UNSUPPORTED before any callback is built when the scheme is not recognised.
        UUID uuid = drmUuid(drm.scheme);
        boolean diagnostics = isDebugBuild(context);
        DrmHttpCallback callback;
        // ClearKey answers from the configured keys; every other scheme goes to the remote license
        // callback.
        if (C.CLEARKEY_UUID.equals(uuid)) {
            callback = DrmHttpCallback.clearKey(drm.clearKeys);
        } else {
            callback = DrmHttpCallback.remote(drm.licenseUrl, drm.licenseHeaders,
                    drm.licenseRequestTemplate, drm.licenseResponseTemplate,
                    diagnostics ? licenseLog : null,
                    diagnostics && C.PLAYREADY_UUID.equals(uuid),
                    manifestOrigins, playReadyMetadata, diagnosticSink);
        }
        ExoMediaDrm.Provider mediaDrmProvider = FrameworkMediaDrm.DEFAULT_PROVIDER;
        // On debuggable builds the framework MediaDrm is swapped for DiagnosticExoMediaDrm, which
        // shares the PlayReady request metadata with the callback.
        if (diagnostics) {
            mediaDrmProvider = providerUuid -> DiagnosticExoMediaDrm
                    .acquire(providerUuid, playReadyMetadata);
        }
        return new DefaultDrmSessionManager.Builder()
                .setUuidAndExoMediaDrmProvider(uuid, mediaDrmProvider)
                .setMultiSession(drm.clearKeys.size() > 1)
                .build(callback);
    }

    /**
     * Throws E_DRM_UNSUPPORTED for any scheme not listed below.
     */
    static UUID drmUuid(String scheme) {
        // Matching is exact and case-sensitive; a null scheme matches nothing and throws.
        if ("org.w3.clearkey".equals(scheme)) {
            return C.CLEARKEY_UUID;
        }
        if ("com.widevine.alpha".equals(scheme)) {
            return C.WIDEVINE_UUID;
        }
        if ("com.microsoft.playready".equals(scheme)) {
            return C.PLAYREADY_UUID;
        }
        throw new IllegalArgumentException("E_DRM_UNSUPPORTED");
    }

    static boolean isDebugBuild(Context context) {
        // True only when the installed app is flagged debuggable, which gates every diagnostic
        // path in this class.
        return (context.getApplicationInfo().flags
                & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * Bundles the player with the config and trace that must be torn down with it; release is the
     * only teardown path.
     */
    static final class PreparedPlayer {
        final ExoPlayer player;
        final PlaybackConfig config;
        final PlaybackTraceDiagnostics trace;

        PreparedPlayer(ExoPlayer player, PlaybackConfig config,
                       PlaybackTraceDiagnostics trace) {
            this.player = player;
            this.config = config;
            this.trace = trace;
        }

        void release() {
            // The trace records the release before the player goes and is detached after, so it
            // can observe the player's own release.
            if (trace != null) {
                trace.command("release", "quad_pip_release");
            }
            player.release();
            if (trace != null) {
                trace.detach("quad_pip_release");
            }
            config.destroy();
        }

        void command(String name, String reason) {
            // Without a trace this does nothing.
            if (trace != null) {
                trace.command(name, reason);
            }
        }
    }
}
