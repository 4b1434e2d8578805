// Stands in for the device's H.264 hardware encoder: a Robolectric shadow of MediaCodec that
// emits Annex-B H.264 as an encoder fed from a surface would. After start it reports the output
// format (csd-0 SPS, csd-1 PPS), then a codec-config buffer (SPS + PPS), then one slice per frame
// interval: an IDR slice (type 5) first and after each sync-frame request, non-IDR slices (type 1)
// otherwise. getCodecInfo answers with its capabilities.
package de.fenlenor.stubs;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;

@Implements(MediaCodec.class)
public class EncoderShadow extends ShadowMediaCodec {
    static final String NAME = "c2.fenlenor.avc.encoder";
    private static final long FRAME_NS = 33_333_333L;
    private static final byte[] SPS = { 0, 0, 0, 1, 0x67, 0x42, (byte) 0xc0, 0x28, (byte) 0xda, 0x01, (byte) 0xe0, 0x08, (byte) 0x9f, (byte) 0x96, 0x10 };
    private static final byte[] PPS = { 0, 0, 0, 1, 0x68, (byte) 0xce, 0x06, (byte) 0xe2 };
    private static MediaCodecInfo info;

    private final ByteBuffer[] output = new ByteBuffer[1];
    private long startedNs;
    private int step, frames;
    private volatile boolean sync;

    /** Baseline H.264 up to level 4.1: 64x64 to 1920x1088 in steps of 16, VBR only. */
    private static synchronized MediaCodecInfo info() {
        if (info == null) {
            MediaFormat format = new MediaFormat();
            format.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_VIDEO_AVC);
            format.setString("size-range", "64x64-1920x1088");
            format.setString("alignment", "16x16");
            format.setString("block-size", "16x16");
            format.setString("bitrate-range", "64000-40000000");
            format.setString("frame-rate-range", "1-60");
            format.setString("feature-bitrate-modes", "VBR");
            MediaCodecInfo.CodecProfileLevel level = new MediaCodecInfo.CodecProfileLevel();
            level.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline;
            level.level = MediaCodecInfo.CodecProfileLevel.AVCLevel41;
            info = MediaCodecInfoBuilder.newBuilder().setName(NAME).setIsEncoder(true).setIsHardwareAccelerated(true)
                    .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format)
                            .setIsEncoder(true).setProfileLevels(new MediaCodecInfo.CodecProfileLevel[] { level })
                            .setColorFormats(new int[] { MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface }).build())
                    .build();
        }
        return info;
    }

    @Implementation protected String getCanonicalName() { return NAME; }

    @Implementation protected MediaCodecInfo getOwnCodecInfo() { return info(); }

    @Implementation protected Surface createInputSurface() { return new Surface(new SurfaceTexture(0)); }

    @Implementation protected void native_start() {
        super.native_start();
        startedNs = System.nanoTime();
        step = frames = 0;
        sync = true;
    }

    /** PARAMETER_KEY_REQUEST_SYNC_FRAME makes the next slice an IDR slice. */
    @Implementation protected void setParameters(String[] keys, Object[] values) {
        if (Arrays.asList(keys).contains(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME)) sync = true;
    }

    @Implementation protected MediaFormat getOutputFormat() {
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 0, 0);
        format.setByteBuffer("csd-0", ByteBuffer.wrap(SPS));
        format.setByteBuffer("csd-1", ByteBuffer.wrap(PPS));
        return format;
    }

    @Implementation protected int native_dequeueOutputBuffer(MediaCodec.BufferInfo info, long timeoutUs) {
        if (step == 0) {
            step = 1;
            return MediaCodec.INFO_OUTPUT_FORMAT_CHANGED;
        }
        byte[] data;
        int flags;
        long pts = 0;
        if (step == 1) {
            step = 2;
            data = new byte[SPS.length + PPS.length];
            System.arraycopy(SPS, 0, data, 0, SPS.length);
            System.arraycopy(PPS, 0, data, SPS.length, PPS.length);
            flags = MediaCodec.BUFFER_FLAG_CODEC_CONFIG;
        } else {
            if (System.nanoTime() - startedNs < frames * FRAME_NS) return MediaCodec.INFO_TRY_AGAIN_LATER;
            boolean key = sync;
            sync = false;
            // Start code, NAL header (nal_ref_idc 3 with type 5 or 2 with type 1), then slice bytes
            // that contain no start code.
            data = new byte[key ? 4_000 : 600];
            Arrays.fill(data, (byte) 0x9a);
            data[3] = 1;
            data[0] = data[1] = data[2] = 0;
            data[4] = key ? (byte) 0x65 : (byte) 0x41;
            flags = key ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0;
            pts = frames++ * FRAME_NS / 1_000;
        }
        output[0] = ByteBuffer.wrap(data);
        info.set(0, data.length, pts, flags);
        return 0;
    }

    @Implementation protected ByteBuffer[] getBuffers(boolean input) { return input ? new ByteBuffer[0] : output; }

    @Implementation protected ByteBuffer getBuffer(boolean input, int index) { return input ? null : output[0]; }

    @Implementation protected void releaseOutputBuffer(int index, boolean render) { }
}
