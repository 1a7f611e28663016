package org.peldalin.player;

import android.content.Context;
import android.os.Handler;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlaybackException;
import androidx.media3.exoplayer.ForwardingRenderer;
import androidx.media3.exoplayer.Renderer;
import androidx.media3.exoplayer.RendererCapabilities;
import androidx.media3.exoplayer.audio.AudioRendererEventListener;
import androidx.media3.exoplayer.audio.AudioSink;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;

import java.util.ArrayList;

/**
 * Renderer factory that applies an {@link AudioDecoderPolicy.Decision} to the audio renderers.
 */
final class AudioPreferenceRenderersFactory extends DefaultRenderersFactory {
  private final AudioDecoderPolicy.Decision decision;

  AudioPreferenceRenderersFactory(Context context, AudioDecoderPolicy.Decision decision) {
    super(context);
    this.decision = decision;
    // Audio ignores this mode and uses the decision's mode in buildAudioRenderers. This setting
    // governs the other renderer types.
    setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON);
    setEnableDecoderFallback(true);
  }

  @Override
  protected void buildAudioRenderers(
      Context context,
      int extensionRendererMode,
      MediaCodecSelector mediaCodecSelector,
      boolean enableDecoderFallback,
      AudioSink audioSink,
      Handler eventHandler,
      AudioRendererEventListener eventListener,
      ArrayList<Renderer> out) {
    // Recording the size limits the search to renderers added by this call and marks the first
    // audio slot.
    int before = out.size();
    super.buildAudioRenderers(
        context,
        decision.audioExtensionRendererMode,
        mediaCodecSelector,
        enableDecoderFallback,
        audioSink,
        eventHandler,
        eventListener,
        out);
    if (decision.automaticMpegLayerPreference) {
      promoteSelectiveFfmpegRenderer(out, before);
    }
  }

  private static void promoteSelectiveFfmpegRenderer(ArrayList<Renderer> out, int before) {
    for (int index = before; index < out.size(); index++) {
      Renderer renderer = out.get(index);
      // Avoid a compile-time dependency on the optional extension class.
      if ("androidx.media3.decoder.ffmpeg.FfmpegAudioRenderer".equals(
          renderer.getClass().getName())) {
        // The renderer is moved into the first audio slot, ahead of the other audio renderers.
        // Only the first match is moved.
        out.remove(index);
        out.add(
            before,
            new AutomaticMpegLayerFfmpegRenderer(renderer));
        return;
      }
    }
  }

  /**
   * Keeps only explicit MPEG Layer I/II declarations on the preferred path.
   */
  private static final class AutomaticMpegLayerFfmpegRenderer
      extends ForwardingRenderer {
    private final RendererCapabilities capabilities;

    AutomaticMpegLayerFfmpegRenderer(Renderer renderer) {
      super(renderer);
      // Capabilities are wrapped once. Every other call is forwarded to the original renderer.
      this.capabilities = new AutomaticMpegLayerCapabilities(renderer.getCapabilities());
    }

    @Override
    public RendererCapabilities getCapabilities() {
      return capabilities;
    }
  }

  private static final class AutomaticMpegLayerCapabilities
      implements RendererCapabilities {
    private final RendererCapabilities delegate;

    AutomaticMpegLayerCapabilities(RendererCapabilities delegate) {
      this.delegate = delegate;
    }

    @Override
    public String getName() {
      return delegate.getName();
    }

    @Override
    public int getTrackType() {
      return delegate.getTrackType();
    }

    @Override
    public int supportsFormat(Format format) throws ExoPlaybackException {
      // Any other format, including null, is reported as an unsupported subtype so that a later
      // audio renderer takes the track.
      if (!AudioDecoderPolicy.isMpegLayerOneOrTwo(format)) {
        return RendererCapabilities.create(C.FORMAT_UNSUPPORTED_SUBTYPE);
      }
      return delegate.supportsFormat(format);
    }

    @Override
    public int supportsMixedMimeTypeAdaptation() throws ExoPlaybackException {
      return delegate.supportsMixedMimeTypeAdaptation();
    }

    @Override
    public void setListener(Listener listener) {
      delegate.setListener(listener);
    }

    @Override
    public void clearListener() {
      delegate.clearListener();
    }
  }
}
