// Stand-in for the device's H.264 and AAC decoders, which Robolectric leaves out: Robolectric's
// ShadowMediaCodecList lists one decoder of each kind and ShadowMediaCodec runs it. The H.264
// decoder takes each access unit and gives back an empty frame; the AAC decoder gives back one
// frame of 16-bit silence (1024 samples, AAC-LC) for each access unit, so the audio clock and the
// playback position move as on a device.
package org.peldalin.host;

import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import java.nio.ByteBuffer;

import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

public final class HostDecoders {
    private static final int AAC_SAMPLES = 1024;
    private static final int MAX_AAC_FRAME_BYTES = AAC_SAMPLES * 8 * 2;
    /**
     * One decoder entry serves every player, so the last configured channel count applies to all;
     * players running at once (QuadPiP) get streams of the same layout in the tests.
     */
    private static volatile int aacFrameBytes = AAC_SAMPLES * 2 * 2;

    private HostDecoders() {
    }

    public static void install() {
        add("c2.host.avc.decoder", MediaFormat.MIMETYPE_VIDEO_AVC, 512 * 1024, 16,
                new CodecProfileLevel[] {
                        level(CodecProfileLevel.AVCProfileBaseline),
                        level(CodecProfileLevel.AVCProfileMain),
                        level(CodecProfileLevel.AVCProfileHigh)},
                new int[] {CodecCapabilities.COLOR_FormatYUV420Flexible},
                (in, out) -> in.position(in.limit()));
        add("c2.host.aac.decoder", MediaFormat.MIMETYPE_AUDIO_AAC, 64 * 1024, MAX_AAC_FRAME_BYTES,
                new CodecProfileLevel[0], new int[0], new ShadowMediaCodec.CodecConfig.Codec() {
                    @Override
                    public void process(ByteBuffer in, ByteBuffer out) {
                        in.position(in.limit());
                        out.put(new byte[aacFrameBytes]);
                    }

                    @Override
                    public void onConfigured(MediaFormat format, Surface surface,
                            MediaCrypto crypto, int flags) {
                        // The output keeps the input's channel count and sample rate, as 16-bit
                        // PCM, which the renderer assumes when the format names no encoding.
                        int channels = format.containsKey(MediaFormat.KEY_CHANNEL_COUNT)
                                ? format.getInteger(MediaFormat.KEY_CHANNEL_COUNT) : 2;
                        aacFrameBytes = AAC_SAMPLES * Math.max(1, Math.min(8, channels)) * 2;
                    }
                });
    }

    private static void add(String name, String mimeType, int inputBytes, int outputBytes,
            CodecProfileLevel[] levels, int[] colorFormats, ShadowMediaCodec.CodecConfig.Codec codec) {
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, mimeType);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName(name)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(format)
                        .setProfileLevels(levels)
                        .setColorFormats(colorFormats)
                        .build())
                .build());
        ShadowMediaCodec.addDecoder(name, new ShadowMediaCodec.CodecConfig(inputBytes, outputBytes, codec));
    }

    private static CodecProfileLevel level(int profile) {
        CodecProfileLevel level = new CodecProfileLevel();
        level.profile = profile;
        level.level = CodecProfileLevel.AVCLevel51;
        return level;
    }
}
