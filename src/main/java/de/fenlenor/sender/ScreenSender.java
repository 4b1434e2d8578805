/*
 * Streams the device screen as H.264 on a background thread: a MediaProjection mirrors the screen
 * onto a virtual display whose surface feeds a MediaCodec encoder, and encoded frames are
 * converted and handed to a VideoTransport. run holds wake and Wi-Fi locks and calls capture
 * repeatedly until the stopped flag is set by stopSending or the projection's stop callback. Each
 * capture opens an encoder sized by the settings profile and steers it from screen state and
 * transport feedback (suspend, bitrate, sync frames). It returns so a new encoder can be opened
 * when the profile resolution changes or a bitrate change is rejected. Other threads read status
 * and snapshot while this thread updates them.
 */
package de.fenlenor.sender;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.projection.MediaProjection;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;
import android.view.WindowManager;

import de.fenlenor.sender.VideoProfile.Profile;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Owns the projection for its whole life: when run ends for any reason it stops the projection and
 * posts finished to the main thread.
 */
final class ScreenSender extends Thread {
    private static final String TAG = "Fenlenor";
    /**
     * Used to configure and check the encoder and in logs; the loop's pace comes from its sleeps,
     * not from this value.
     */
    private static final int FPS = 30;

    /**
     * Read from other threads; capture copies the transport's status here on every loop pass, and
     * run replaces it when startup fails.
     */
    volatile String status = "Bildschirmfreigabe startet";

    private final Context context;
    private final MediaProjection projection;
    private final SenderLink link;
    private final Runnable finished;
    private volatile boolean stopped;
    /**
     * Volatile so snapshot on other threads sees the transport capture publishes and clears; null
     * between captures yields TransportSnapshot.EMPTY.
     */
    private volatile VideoTransport activeTransport;
    /**
     * A projection gives one virtual display, so it is kept across captures and released when run ends.
     */
    private VirtualDisplay display;

    ScreenSender(Context context, MediaProjection projection, SenderLink link, Runnable finished) {
        super("Fenlenor H.264");
        this.context = context;
        this.projection = projection;
        this.link = link;
        this.finished = finished;
    }

    /**
     * Reading the field once into a local keeps it from turning null between the check and the
     * call.
     */
    TransportSnapshot snapshot() {
        VideoTransport transport = activeTransport;
        return transport == null ? TransportSnapshot.EMPTY : transport.snapshot();
    }

    /**
     * The flag ends both the run and capture loops; the interrupt wakes the thread from
     * Thread.sleep or join so it notices sooner.
     */
    void stopSending() {
        stopped = true;
        interrupt();
    }

    @Override
    public void run() {
        // Ending the projection from outside, on the main looper, stops sending the same way
        // stopSending does.
        MediaProjection.Callback projectionStopped = new MediaProjection.Callback() {
            @Override
            public void onStop() {
                stopSending();
            }
        };
        PowerManager.WakeLock wakeLock = null;
        WifiManager.WifiLock wifiLock = null;
        try {
            projection.registerCallback(projectionStopped, new Handler(Looper.getMainLooper()));
            wakeLock = ((PowerManager) context.getSystemService(Context.POWER_SERVICE))
                    .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Fenlenor:Livebild");
            // Not reference counted, so the single release in finally frees it.
            wakeLock.setReferenceCounted(false);
            wakeLock.acquire();
            WifiManager wifi = (WifiManager) context.getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
            // The Wi-Fi lock is optional: without a Wi-Fi service the stream runs with only the
            // wake lock.
            if (wifi != null) {
                wifiLock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF,
                        "Fenlenor Livebild");
                wifiLock.setReferenceCounted(false);
                wifiLock.acquire();
            }
            // Settings are read once; the same object goes to every capture, so later profile and
            // route changes reach the encoder through it.
            StreamSettings settings = StreamSettings.get(context);
            while (!stopped) capture(settings);
        } catch (InterruptedException ignored) {
        } catch (Exception error) {
            // Any other failure, including the IllegalStateException capture throws when a
            // previous transport will not stop, ends the whole session with the failure status.
            Log.e(TAG, "Videoaufnahme fehlgeschlagen", error);
            Diagnostics.log("encoder.failed", error.getClass().getSimpleName()
                    + ": " + error.getMessage());
            status = "Bildschirmfreigabe konnte nicht gestartet werden";
        } finally {
            if (wifiLock != null && wifiLock.isHeld()) wifiLock.release();
            if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
            // Unregistered before projection.stop, so the callback is no longer run for the stop
            // below.
            projection.unregisterCallback(projectionStopped);
            // Runs after every capture attempt has released its encoder; the display goes with the
            // projection. finished is posted to the main thread last.
            if (display != null) display.release();
            projection.stop();
            new Handler(Looper.getMainLooper()).post(finished);
        }
    }

    /**
     * One encoder session: chooses a profile by whether a local endpoint exists, opens an encoder,
     * attaches the display to it, starts a transport and pumps output until stopped or a restart
     * is needed. The finally block always tears down transport and encoder but keeps the display,
     * detaching its surface.
     */
    private void capture(StreamSettings settings) throws Exception {
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getRealMetrics(metrics);
        // A null endpoint selects the non-local profile, both here and for the transport.
        Endpoint endpoint = link.findLocal();
        Profile profile = settings.profile(endpoint != null);
        Encoder encoder = openEncoder(metrics, profile);
        VideoTransport transport = null;
        try {
            MediaCodec codec = encoder.codec;
            Log.i(TAG, "H.264 encoder=" + codec.getName()
                    + " size=" + encoder.width + "x" + encoder.height + " fps=" + FPS);
            Diagnostics.log("encoder.configured", codec.getName()
                    + "; " + encoder.width + "x" + encoder.height
                    + "; fps=" + FPS + "; bitrate=" + encoder.bitrate
                    + "; requested=" + profile.resolution);
            // Density is scaled with the encoder width so mirrored content keeps its layout; a
            // 1440-wide screen at 560 dpi with a 720-wide encoder gives scale 0.5 and density 280,
            // and max(1) keeps it above zero.
            double scale = encoder.width / (double) metrics.widthPixels;
            int density = Math.max(1, (int) (metrics.densityDpi * scale));
            if (display != null) {
                // A restarted capture resizes the projection's display onto the new encoder.
                display.resize(encoder.width, encoder.height, density);
                display.setSurface(encoder.input);
            } else display = projection.createVirtualDisplay("Fenlenor", encoder.width, encoder.height,
                    density,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                    encoder.input, null, null);
            // createVirtualDisplay can return null, which ends the session with this error.
            if (display == null) throw new IllegalStateException("Bildschirmfreigabe fehlgeschlagen");
            transport = new VideoTransport(link, encoder.width, encoder.height, endpoint, settings);
            // Published before start so snapshot sees the transport from its first frame.
            activeTransport = transport;
            transport.start();
            MediaCodec.BufferInfo info =
                    new MediaCodec.BufferInfo();
            PowerManager power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // Starts true to match a freshly started, unsuspended encoder; the first pass only
            // acts if the screen is already off.
            boolean interactive = true;
            int bitrate = encoder.bitrate;
            long lastSync = 0L;
            long started = System.nanoTime();
            int frames = 0;
            byte[] sps = null;
            byte[] pps = null;
            while (!stopped) {
                long now = System.nanoTime();
                boolean screenOn = power.isInteractive();
                // On a screen change the encoder is suspended or resumed and the transport told;
                // on wake a key frame is requested so the receiver can resume decoding.
                if (screenOn != interactive) {
                    interactive = screenOn;
                    Bundle bundle = new Bundle();
                    bundle.putInt(MediaCodec.PARAMETER_KEY_SUSPEND, screenOn ? 0 : 1);
                    codec.setParameters(bundle);
                    transport.suspendCapture(!screenOn);
                    if (screenOn) transport.requestKey = true;
                }
                // The profile follows the transport's current route; if its resolution differs
                // from this encoder's, the loop exits, finally releases the encoder and run calls
                // capture again. A bitrate difference alone does not restart.
                Profile routeProfile = settings.profile(transport.profileLocalRoute);
                if (routeProfile.resolution != profile.resolution) {
                    Diagnostics.log("encoder.profile_change",
                            "resolution=" + routeProfile.resolution);
                    break;
                }
                // The transport's bitrate is clamped to the encoder's range and applied live; if
                // the codec rejects it, the session restarts so a fresh encoder is configured.
                int targetBitrate = encoder.clampBitrate(transport.bitrate);
                if (targetBitrate != bitrate) {
                    Bundle bundle = new Bundle();
                    bundle.putInt(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE,
                            targetBitrate);
                    try {
                        codec.setParameters(bundle);
                        bitrate = targetBitrate;
                    } catch (RuntimeException ignored) {
                        Diagnostics.log("encoder.bitrate_restart",
                                "bitrate=" + targetBitrate);
                        break;
                    }
                }
                // && binds tighter than ||: a sync frame is forced at least once per second, and a
                // requested one is sent once 300 ms have passed since the last; a request 100 ms
                // after a sync stays pending about 200 ms more.
                if (transport.requestKey && now - lastSync > 300_000_000L
                        || now - lastSync >= 1_000_000_000L) {
                    transport.requestKey = false;
                    Bundle bundle = new Bundle();
                    bundle.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
                    codec.setParameters(bundle);
                    lastSync = now;
                }
                // A zero timeout never blocks; the inner loop drains every ready output before the
                // next sleep.
                int output = codec.dequeueOutputBuffer(info, 0L);
                while (output != MediaCodec.INFO_TRY_AGAIN_LATER) {
                    // The codec-specific data is scanned for NAL type 7 (SPS) and 8 (PPS), the low
                    // five bits of the header byte; the transport is configured only once both are
                    // known, and they persist across later format changes in this session.
                    if (output == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        MediaFormat format = codec.getOutputFormat();
                        for (String name : new String[] { "csd-0", "csd-1" }) {
                            ByteBuffer buffer = format.getByteBuffer(name);
                            if (buffer == null) continue;
                            for (byte[] nal : VideoTransport.nals(VideoTransport.bytes(buffer))) {
                                if ((nal[0] & 0x1f) == 7) sps = nal;
                                if ((nal[0] & 0x1f) == 8) pps = nal;
                            }
                        }
                        if (sps != null && pps != null) transport.configure(sps, pps);
                    } else if (output >= 0) {
                        ByteBuffer buffer = codec.getOutputBuffer(output);
                        // The buffer view is narrowed to the valid range before its bytes are
                        // copied.
                        if (info.size > 0) {
                            ((Buffer) buffer).position(info.offset);
                            ((Buffer) buffer).limit(info.offset + info.size);
                            byte[] frame = VideoTransport.bytes(buffer);
                            // Config buffers also refresh SPS and PPS, and are then still passed
                            // on below like any frame.
                            if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                                for (byte[] nal : VideoTransport.nals(frame)) {
                                    if ((nal[0] & 0x1f) == 7) sps = nal;
                                    if ((nal[0] & 0x1f) == 8) pps = nal;
                                }
                                if (sps != null && pps != null) transport.configure(sps, pps);
                            }
                            try {
                                // An empty conversion result is dropped; a conversion error is
                                // reported to the transport and the frame is not counted.
                                byte[] avcc = VideoTransport.avcc(frame);
                                if (avcc.length > 0) {
                                    transport.offer(avcc, info.presentationTimeUs,
                                            H264.keyFrame(avcc));
                                    frames++;
                                }
                            } catch (IOException error) {
                                transport.badFrame(error.getMessage());
                            }
                        }
                        // Every dequeued buffer goes back to the codec, including empty ones, or
                        // the encoder would run out of output buffers.
                        codec.releaseOutputBuffer(output, false);
                    }
                    output = codec.dequeueOutputBuffer(info, 0L);
                }
                status = transport.status;
                // Every five seconds the average rate is logged and the counters reset: 150 frames
                // in 5 s gives fps=30.0.
                if (now - started >= 5_000_000_000L) {
                    double fps = frames * 1_000_000_000.0 / (now - started);
                    Log.i(TAG, "Encoded fps=" + fps);
                    Diagnostics.log("encoder.metrics", "fps=" + fps
                            + "; bitrate=" + targetBitrate
                            + "; size=" + encoder.width + "x" + encoder.height
                            + "; requested=" + profile.resolution
                            + "; route=" + transport.status
                            + "; " + transport.diagnostics());
                    frames = 0;
                    started = now;
                }
                // Polls every 3 ms while the screen is on for low latency, and every 100 ms while
                // the encoder is suspended; an interrupt from stopSending throws here.
                Thread.sleep(screenOn ? 3 : 100);
            }
        } finally {
            // Cleared first so snapshot stops reading a transport being shut down.
            activeTransport = null;
            boolean alive = false;
            if (transport != null) {
                transport.finish();
                // A pending interrupt is cleared so join can wait the full four seconds for the
                // transport, then restored so the stop is still seen afterwards.
                boolean interrupted = Thread.interrupted();
                try {
                    transport.join(4_000L);
                } catch (InterruptedException error) {
                    interrupted = true;
                }
                alive = transport.isAlive();
                if (interrupted) Thread.currentThread().interrupt();
            }
            // The display is detached before the encoder releases its input surface, and stays
            // alive for the next capture.
            if (display != null) display.setSurface(null);
            encoder.release();
            // A transport still running after the wait ends the whole session through run's catch,
            // rather than starting a second one beside it.
            if (alive) {
                throw new IllegalStateException("Vorherige Übertragung wird noch beendet");
            }
        }
    }

    /**
     * Tries heights from highest to lowest, skipping any above the requested resolution, and
     * returns the first encoder that configures and starts. Each failure releases what was made
     * and logs a fallback; if every height is skipped, no failure exists and a generic error is
     * thrown.
     */
    private Encoder openEncoder(DisplayMetrics metrics, Profile requested) throws Exception {
        Exception failure = null;
        for (int height : new int[] { 1080, 720, 540, 360 }) {
            if (height > requested.resolution) continue;
            MediaCodec codec =
                    MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
            Surface input = null;
            try {
                MediaCodecInfo.CodecCapabilities caps =
                        codec.getCodecInfo().getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC);
                MediaCodecInfo.VideoCapabilities videoCaps = caps.getVideoCapabilities();
                Profile target = new Profile(height, requested.bitrate);
                // Scales the screen's long edge to the target's and never upscales: if
                // target.longEdge() is 1280 on a 1440x2560 screen, factor is 0.5 and the size
                // becomes 720x1280.
                double factor = Math.min(1,
                        target.longEdge() / (double) Math.max(
                                metrics.widthPixels, metrics.heightPixels));
                // Alignment is at least 2 so sizes stay even; each dimension is rounded down to a
                // multiple of it, but never below one unit.
                int alignWidth = Math.max(2, videoCaps.getWidthAlignment());
                int alignHeight = Math.max(2, videoCaps.getHeightAlignment());
                int width = Math.max(alignWidth, (int) (metrics.widthPixels * factor)
                        / alignWidth * alignWidth);
                int desired = (int) (metrics.heightPixels * factor);
                int alignedHeight = Math.max(alignHeight, desired / alignHeight * alignHeight);
                // Throwing sends control to the catch, which falls back to the next lower height.
                if (!videoCaps.areSizeAndRateSupported(width, alignedHeight, FPS)) {
                    throw new IllegalArgumentException("Auflösung mit 30 fps nicht unterstützt");
                }
                // The requested bitrate is clamped into what the codec supports.
                int bitrate = videoCaps.getBitrateRange().clamp(requested.bitrate);
                MediaFormat format = MediaFormat.createVideoFormat(
                        MediaFormat.MIMETYPE_VIDEO_AVC, width, alignedHeight);
                format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                        MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
                format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
                format.setInteger(MediaFormat.KEY_FRAME_RATE, FPS);
                format.setFloat(MediaFormat.KEY_MAX_FPS_TO_ENCODER, FPS);
                // Repeats the last frame after 100 ms without input, so a still screen keeps
                // producing output.
                format.setLong(MediaFormat.KEY_REPEAT_PREVIOUS_FRAME_AFTER, 100_000L);
                // One key frame per second, matching the one-second forced sync in capture.
                format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
                format.setInteger(MediaFormat.KEY_PROFILE,
                        MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline);
                // Level 4 above the pixel area of 720x1280, otherwise level 3.1.
                format.setInteger(MediaFormat.KEY_LEVEL,
                        width * alignedHeight > 720 * 1280
                                ? MediaCodecInfo.CodecProfileLevel.AVCLevel4
                                : MediaCodecInfo.CodecProfileLevel.AVCLevel31);
                MediaCodecInfo.EncoderCapabilities encoderCaps = caps.getEncoderCapabilities();
                // Prefers variable bitrate, then constant; with neither supported, the codec's
                // default mode applies.
                if (encoderCaps.isBitrateModeSupported(
                        MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR)) {
                    format.setInteger(MediaFormat.KEY_BITRATE_MODE,
                            MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR);
                } else if (encoderCaps.isBitrateModeSupported(
                        MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR)) {
                    format.setInteger(MediaFormat.KEY_BITRATE_MODE,
                            MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR);
                }
                // MediaCodec requires this order: configure, then create the input surface, then
                // start.
                codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                input = codec.createInputSurface();
                codec.start();
                return new Encoder(codec, input, width, alignedHeight, bitrate, videoCaps);
            } catch (Exception error) {
                failure = error;
                if (input != null) input.release();
                codec.release();
                Diagnostics.log("encoder.profile_fallback", "resolution=" + height
                        + "; " + error.getClass().getSimpleName());
            }
        }
        // Rethrows the last height's failure.
        throw failure == null ? new IllegalStateException("Kein geeigneter Videoencoder") : failure;
    }

    /**
     * Bundles a started codec with its input surface, chosen size, starting bitrate and
     * capabilities, so capture can clamp later bitrates to the same range.
     */
    private static final class Encoder {
        final MediaCodec codec;
        final Surface input;
        final int width;
        final int height;
        final int bitrate;
        final MediaCodecInfo.VideoCapabilities capabilities;

        Encoder(MediaCodec codec, Surface input, int width, int height, int bitrate,
                MediaCodecInfo.VideoCapabilities capabilities) {
            this.codec = codec;
            this.input = input;
            this.width = width;
            this.height = height;
            this.bitrate = bitrate;
            this.capabilities = capabilities;
        }

        int clampBitrate(int value) {
            return capabilities.getBitrateRange().clamp(value);
        }

        /**
         * stop can throw in an error state; it is ignored so the codec and the surface are still
         * released.
         */
        void release() {
            try {
                codec.stop();
            } catch (RuntimeException ignored) {
            }
            codec.release();
            input.release();
        }
    }
}
