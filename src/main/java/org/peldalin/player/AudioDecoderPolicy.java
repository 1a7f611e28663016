package org.peldalin.player;

import androidx.media3.common.Format;
import androidx.media3.common.MimeTypes;
import androidx.media3.exoplayer.DefaultRenderersFactory;

import java.util.Locale;

/**
 * Pure decisions for the application-level audio decoder portfolio.
 */
final class AudioDecoderPolicy {
  private AudioDecoderPolicy() {}

  /**
   * Resolves one immutable per-creation audio policy.
   *
   * <p>With the user setting on, FFmpeg is preferred for formats it supports; otherwise
   * it is preferred only for clear MPEG Layer I/II. DRM is fixed at system-first.</p>
   */
  static Decision decide(boolean manualPreferFfmpeg, boolean drmProtected) {
    // The DRM flag changes only the recorded preference label, not the renderer mode. No
    // MPEG-layer wrapping is applied.
    if (manualPreferFfmpeg) {
      return new Decision(
          true,
          drmProtected,
          DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER,
          false,
          drmProtected ? "system_required_drm" : "ffmpeg_first_supported_formats");
    }
    // ON mode keeps FFmpeg behind the system decoders. The automatic flag makes the factory move a
    // Layer I/II-only FFmpeg renderer to the front.
    return new Decision(
        false,
        drmProtected,
        DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON,
        true,
        drmProtected ? "system_required_drm" : "ffmpeg_first_clear_mp1_mp2_only");
  }

  /** Returns whether a fully known stream is MPEG-1/2 Layer 1 or Layer 2. */
  static boolean isMpegLayerOneOrTwo(Format format) {
    if (format == null) {
      return false;
    }
    return MimeTypes.AUDIO_MPEG_L1.equals(format.sampleMimeType)
        || MimeTypes.AUDIO_MPEG_L2.equals(format.sampleMimeType);
  }

  private static boolean isFfmpegDecoder(String decoderName) {
    // A case-insensitive substring match. A null name counts as a system decoder.
    return decoderName != null
        && decoderName.toLowerCase(Locale.ROOT).contains("ffmpeg");
  }

  /** Immutable audio policy captured for one player creation. */
  static final class Decision {
    final boolean settingEnabled;

    final boolean drmProtected;

    final int audioExtensionRendererMode;

    final boolean automaticMpegLayerPreference;

    final String effectivePreference;

    Decision(
        boolean settingEnabled,
        boolean drmProtected,
        int audioExtensionRendererMode,
        boolean automaticMpegLayerPreference,
        String effectivePreference) {
      this.settingEnabled = settingEnabled;
      this.drmProtected = drmProtected;
      this.audioExtensionRendererMode = audioExtensionRendererMode;
      this.automaticMpegLayerPreference = automaticMpegLayerPreference;
      this.effectivePreference = effectivePreference;
    }

    String actualRenderer(String decoderName) {
      return isFfmpegDecoder(decoderName)
          ? "FfmpegAudioRenderer"
          : "MediaCodecAudioRenderer";
    }

    String selectionReason(String decoderName, Format format) {
      // DRM is checked first, so the reason is the same whichever decoder was picked.
      if (drmProtected) {
        return "drm_system_fallback";
      }
      if (isFfmpegDecoder(decoderName)) {
        return settingEnabled
            ? "manual_switch_preference"
            : "automatic_clear_mp1_mp2_preference";
      }
      // FFmpeg was wanted here, manually or for Layer I/II, but a system decoder ended up
      // selected.
      if (settingEnabled || isMpegLayerOneOrTwo(format)) {
        return "ffmpeg_unsupported_system_fallback";
      }
      return "normal_system_default_path";
    }
  }
}
