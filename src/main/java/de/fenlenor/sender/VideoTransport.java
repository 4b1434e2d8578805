/*
 * Runs as a background thread that takes encoded access units from offer, holds them in a bounded
 * queue and uploads them as framed packets to the current endpoint. A locally discovered endpoint
 * is preferred over one from link.internet(). Producer calls (configure, offer, badFrame) and the
 * run loop share the queue and timeline state under the object monitor: offer notifies, and
 * nextPacket waits. configure must supply SPS and PPS before offer accepts samples, and each new
 * stream id starts only at a keyframe. The run loop also adapts a per-route bitrate, cutting it by
 * up to a fifth on slow writes or overflow and raising it by a tenth after twelve healthy seconds.
 */
package de.fenlenor.sender;

import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Streams complete video access units to the ELW or the Internet relay. */
final class VideoTransport extends Thread {
    /**
     * HEADER is the fixed prefix written in nextPacket: a 4-byte magic, a 16-byte id, a 4-byte
     * sequence and six 2-byte fields, 36 bytes in all. ABSOLUTE_MAX_FRAME_BYTES caps a whole
     * packet, including SPS, PPS and the 17 bytes of fields each sample carries.
     */
    private static final int FRAME_MAGIC = 0x444C5631, HEADER = 36, ABSOLUTE_MAX_FRAME_BYTES = 1024 * 1024;
    /**
     * If the oldest queued sample is older than this, nextPacket drops the queue. snapshot also
     * reports 0 Mbps when nothing has been sent for this long.
     */
    private static final long STALLED_QUEUE_MS = 2500L;
    private final SenderLink link;
    private final VideoProfile.Source profiles;
    /**
     * Written by the discovery thread; the run loop switches to it whenever it differs from
     * current.
     */
    private volatile Endpoint discovered;
    private volatile Endpoint current;
    private Thread discovery;
    /**
     * Null means no socket is open; send then opens one or falls back to current.sendVideo for
     * each packet.
     */
    private volatile VideoSocket stream;
    private final int width, height;
    private final ArrayDeque<Sample> queue = new ArrayDeque<>();
    /**
     * queuedBytes sums the data lengths in the queue. sequence numbers packets within one id,
     * where 0 marks the first packet. lastTarget is the profile ceiling last applied.
     */
    private int queuedBytes, sequence, wlanBitrate, internetBitrate, lastTarget;
    /**
     * While true, offer discards every non-key sample.
     */
    private boolean needsKey = true;
    // Once a same-SPS reconnect has passed decoder config plus a keyframe, the next output frame can safely
    // stitch its generated timeline onto the previous receiver timeline instead of forcing another keyframe.
    private boolean recoverOnKey;
    /**
     * id is a random 16-byte stream identifier that offer regenerates at each fresh keyframe
     * start.
     */
    private byte[] id, sps, pps;
    /**
     * The -1 values mean "none yet", and healthySince 0 means no healthy period is running.
     * lastReduction starts far in the past so the first congestion can cut the bitrate at once.
     */
    private long origin, lastInputPts = -1, healthySince, lastReduction = -1_000_000L, lastOutputEnd = -1;
    private volatile long lastSent, lastWriteMs;
    // Subtracted from encoder timestamps so that long input pauses leave no gap in the transport timeline.
    private long idleOffset;
    private long frameInterval = 33_333L; // last measured frame interval in microseconds
    private final long traceToken = StreamTrace.token();
    // Time of the last successful POST upload; -1 while none is confirmed.
    private volatile long lastPostReceipt = -1;
    private int slowPosts;
    /**
     * requestKey is set whenever the queue is reset or recovered. profileLocalRoute copies
     * localRoute only after a successful send.
     */
    volatile boolean requestKey = true, localRoute, profileLocalRoute;
    volatile int bitrate;
    private volatile long packetsSent, sendFailures;
    /**
     * rateBytes accumulates over windows of at least one second to compute measuredMbps.
     */
    private long rateBegan = SystemClock.elapsedRealtime();
    private long rateBytes;
    private volatile double measuredMbps;
    volatile String status = "Suche ELW oder Internet-Relay";
    private boolean congestionReported;
    /**
     * Written by other threads and polled by the run loop.
     */
    private volatile boolean stopped, changedNetwork, suspended;
    private final SecureRandom random = new SecureRandom();

    VideoTransport(SenderLink link, int width, int height, Endpoint first) {
        this(link, width, height, first, VideoProfile.DEFAULT);
    }

    /**
     * The route starts as local only when a first endpoint is given. Both per-route estimates
     * start at their profile ceilings.
     */
    VideoTransport(SenderLink link, int width, int height, Endpoint first, VideoProfile.Source profiles) {
        super("Fenlenor Video-Upload");
        this.link = link;
        this.width = width;
        this.height = height;
        this.profiles = profiles;
        discovered = first;
        current = first;
        localRoute = first != null;
        profileLocalRoute = localRoute;
        VideoProfile.Profile wifi = profiles.profile(true);
        VideoProfile.Profile internet = profiles.profile(false);
        wlanBitrate = wifi.bitrate;
        internetBitrate = internet.bitrate;
        bitrate = lastTarget = profiles.profile(localRoute).bitrate;
    }

    synchronized void configure(byte[] newSps, byte[] newPps) {
        // A changed SPS or PPS drops queued samples and forces a new keyframe, because they can't
        // be decoded with the new configuration. The first call only stores the values.
        if (sps != null && (!Arrays.equals(sps, newSps) || !Arrays.equals(pps, newPps))) reset();
        sps = newSps;
        pps = newPps;
    }

    /**
     * Pausing closes the stream and drops the queue, and resuming resets again and asks for a
     * keyframe. Clearing lastPostReceipt leaves a POST route unconfirmed until its next upload.
     */
    void suspendCapture(boolean value) {
        lastPostReceipt = -1;
        suspended = value;
        if (value) {
            closeStream(true);
            reset();
            status = "Fernbedienung gesperrt · Übertragung pausiert";
        } else {
            reset();
            requestKey = true;
        }
        Diagnostics.log("capture.state", value ? "paused" : "active");
        StreamTrace.paused(traceToken, value);
    }

    /**
     * Returns silently while stopped or before configure has supplied SPS and PPS.
     */
    synchronized void offer(byte[] sample, long inputPts, boolean key) {
        if (stopped || sps == null || pps == null) return;
        long now = SystemClock.elapsedRealtime();
        if (lastInputPts >= 0 && inputPts < lastInputPts) {
            // Display pauses or encoder restarts make the video timeline meaningless. Start a fresh monotonic stream.
            Diagnostics.log("encoder.timestamp_reset", "Zeitstempel zurückgesetzt");
            idleOffset = 0;
            lastOutputEnd = -1;
            frameInterval = 33_333L;
            reset();
            lastInputPts = -1;
        }
        if (lastInputPts >= 0) {
            long cadence = inputPts - lastInputPts;
            // Example: with lastInputPts 1,000,000, frameInterval 33,333, an empty queue,
            // lastOutputEnd -1 and idleOffset 0, an input of 5,000,000 gives expected 1,033,333
            // and idleOffset 3,966,667, so pts becomes 1,033,333.
            if (cadence > 1_500_000L) {
                // MediaCodec does not guarantee a fixed idle interval, especially when a camera mode suspends its
                // capture frame rate. Represent that pause with the previous frame's normal decoder interval.
                long expected = !queue.isEmpty() ? queue.peekLast().pts + frameInterval
                        : lastOutputEnd >= 0 ? lastOutputEnd : lastInputPts - idleOffset + frameInterval;
                idleOffset = inputPts - expected;
            } else if (cadence >= 1_000) {
                frameInterval = cadence;
            }
        }
        lastInputPts = inputPts;
        long pts = inputPts - idleOffset;
        // Recovery triggers at 48 local or 12 Internet samples, or 4 MiB of data, or when more
        // than 3 samples are queued and the oldest is over 1,400 or 600 ms old. The incoming
        // sample then survives only if it is a keyframe.
        if (queue.size() >= (localRoute ? 48 : 12) || queuedBytes + sample.length > (4 << 20)
                || queue.size() > 3 && now - queue.peek().time > (localRoute ? 1_400 : 600)) recoverQueue();
        if (needsKey) {
            if (!key) return;
            // Continues the same stream: the offset shifts so the keyframe starts exactly where
            // the last written sample ended, and id, origin and sequence are kept. Example:
            // lastOutputEnd 2,000,000 and pts 2,400,000 add 400,000 to idleOffset.
            if (recoverOnKey) {
                idleOffset += pts - lastOutputEnd;
                pts = lastOutputEnd;
            } else {
                // Otherwise a new id, origin and sequence 0 begin a stream the receiver sees as
                // new.
                id = new byte[16];
                random.nextBytes(id);
                origin = pts;
                sequence = 0;
            }
            recoverOnKey = false;
            needsKey = false;
        }
        queue.add(new Sample(sample, pts, key, now));
        queuedBytes += sample.length;
        notifyAll();
    }

    /**
     * Leaves id, sequence and lastOutputEnd alone. Clearing recoverOnKey makes the next keyframe
     * start a fresh stream.
     */
    private synchronized void reset() {
        queue.clear();
        queuedBytes = 0;
        needsKey = true;
        requestKey = true;
        recoverOnKey = false;
    }

    /** Drops every stale access unit, but keeps generating timestamps only for the same encoder configuration. */
    private synchronized void recoverQueue() {
        queue.clear();
        queuedBytes = 0;
        needsKey = true;
        requestKey = true;
        // Continuation is allowed only after a stream has started and at least one of its packets
        // has been written.
        recoverOnKey = id != null && lastOutputEnd >= 0 && sequence > 0;
        congested(SystemClock.elapsedRealtime());
    }

    /** Keeps the local and Internet quality estimates separate and updates only the one used now. */
    private synchronized void changeBitrate(int value) {
        bitrate = value;
        if (localRoute) wlanBitrate = value;
        else internetBitrate = value;
    }

    /**
     * The new bitrate is the smaller of the route's ceiling and that route's last estimate, and
     * the health counters restart.
     */
    private synchronized void selectRoute(boolean local) {
        localRoute = local;
        lastTarget = profiles.profile(local).bitrate;
        changeBitrate(Math.min(lastTarget, local ? wlanBitrate : internetBitrate));
        healthySince = 0;
        slowPosts = 0;
    }

    /**
     * Health counters reset on every call, but the bitrate drops at most once per 1.5 s. Example:
     * bitrate 8,000,000 with a minimum of 2,000,000 gives 6,400,000. At bitrate 2,000,000 the
     * floor is not lower, so nothing changes.
     */
    private synchronized void congested(long now) {
        healthySince = 0;
        slowPosts = 0;
        if (now - lastReduction < 1_500) return;
        lastReduction = now;
        int floor = Math.max(profiles.profile(localRoute).minBitrate(), bitrate * 4 / 5);
        if (floor >= bitrate) return;
        changeBitrate(floor);
        // Logged once until a later bitrate increase clears the flag.
        if (!congestionReported) {
            Diagnostics.log("stream.congested", route() + " · Videodaten stauen sich. Die Bitrate wird bei unverändertem Full HD an die Verbindung angepasst.");
            congestionReported = true;
        }
    }

    synchronized void badFrame(String reason) {
        Diagnostics.log("video.frame_rejected", reason);
        reset();
    }

    /**
     * stopped is set before the interrupts so every loop exits, and notifyAll wakes a waiting
     * nextPacket.
     */
    void finish() {
        stopped = true;
        interrupt();
        closeStream(true);
        if (discovery != null) discovery.interrupt();
        synchronized (this) { notifyAll(); }
    }

    @Override public void run() {
        long nextProbe = 0;
        link.networkListener = () -> {
            // Keep the established local connection while the link still considers it usable.
            if (localRoute && link.keepLocalConnection(current)) {
                Diagnostics.log("network.wlan_kept", "WLAN-Verbindung bleibt bei einer zusätzlichen Netzwerkmeldung bestehen");
                return;
            }
            changedNetwork = true;
            closeStream(false);
        };
        // Searches for a local ELW endpoint in the background while no local route is in use.
        discovery = new Thread(() -> {
            while (!stopped) {
                int generation = link.networkGeneration();
                if (!localRoute) {
                    Endpoint candidate = link.findLocal();
                    if (generation == link.networkGeneration()) discovered = candidate;
                }
                try { Thread.sleep(2_500); } catch (InterruptedException ignored) { break; }
            }
        }, "Fenlenor WLAN-Suche");
        discovery.start();
        try {
            while (!stopped) {
                if (suspended) { Thread.sleep(100); continue; }
                // A network change drops the route and the queue, and allows an immediate Internet
                // probe because nextProbe is 0.
                if (changedNetwork) {
                    StreamTrace.switching(traceToken);
                    lastPostReceipt = -1;
                    changedNetwork = false;
                    closeStream(false);
                    discovered = null;
                    current = null;
                    localRoute = false;
                    healthySince = 0;
                    reset();
                    nextProbe = 0;
                    status = "Netz gewechselt · Verbindung wird aufgebaut";
                }
                // A discovered local endpoint takes over whenever it differs from current,
                // including from an Internet route.
                if (discovered != null && current != discovered) {
                    lastPostReceipt = -1;
                    closeStream(true);
                    current = discovered;
                    selectRoute(true);
                    reset();
                }
                // Probes the Internet endpoint at most every 2 s.
                if (current == null && SystemClock.elapsedRealtime() >= nextProbe) {
                    Endpoint candidate = link.internet();
                    nextProbe = SystemClock.elapsedRealtime() + 2_000;
                    if (candidate != null && candidate.reachable()) {
                        current = candidate;
                        selectRoute(false);
                        reset();
                    }
                }
                if (current == null) {
                    StreamTrace.waiting(traceToken);
                    Thread.sleep(100);
                    continue;
                }
                if (stream != null && !stream.isOpen()) {
                    connectionLost();
                    continue;
                }
                confirmConnection();
                // Apply the connection-specific recovery ceiling even before congestion feedback arrives.
                int targetBitrate = profiles.profile(localRoute).bitrate;
                if (targetBitrate != lastTarget) {
                    lastTarget = targetBitrate;
                    changeBitrate(targetBitrate);
                    healthySince = 0;
                    slowPosts = 0;
                }
                // Null after a short wait, a stale-queue drop or a reset; the loop then re-checks
                // the route state.
                byte[] payload = nextPacket();
                if (payload == null) continue;
                long before = SystemClock.elapsedRealtime();
                if (!send(payload)) {
                    connectionLost();
                    continue;
                }
                profileLocalRoute = localRoute;
                long write = SystemClock.elapsedRealtime() - before;
                packetsSent++;
                lastWriteMs = write;
                lastSent = SystemClock.elapsedRealtime();
                rateBytes += payload.length;
                // Bytes times 8 divided by milliseconds times 1,000 gives Mbit/s. Example: 500,000
                // bytes in 1,000 ms gives 4.0.
                if (lastSent - rateBegan >= 1_000) {
                    measuredMbps = rateBytes * 8.0 / ((lastSent - rateBegan) * 1_000.0);
                    rateBytes = 0;
                    rateBegan = lastSent;
                }
                // Without a socket, a successful send counts as the upload receipt.
                if (stream == null) lastPostReceipt = lastSent;
                status = localRoute ? "Live über ELW-WLAN" : "Live über Internet";
                Diagnostics.attach(current);
                confirmConnection();
                // A slow write with backlog reduces the bitrate at once if it took 1,200 ms or
                // more, and otherwise on the second such write.
                if (write > (localRoute ? 600 : 220) && backlogPressure()) {
                    healthySince = 0;
                    if (write >= 1_200 || ++slowPosts >= 2) congested(lastSent);
                } else if (write < 120 && !backlogPressure() && measuredMbps * 1_000_000.0 >= bitrate / 2
                        && (stream == null || stream.responseMs() < 400 && stream.pendingAgeMs() < 600)) {
                    slowPosts = Math.max(0, slowPosts - 1);
                    long now = SystemClock.elapsedRealtime();
                    if (healthySince == 0) healthySince = now;
                    if (now - healthySince >= 12_000) {
                        congestionReported = false;
                        changeBitrate(Math.min(profiles.profile(localRoute).bitrate, bitrate * 11 / 10));
                        healthySince = now;
                    }
                } else {
                    healthySince = 0;
                    slowPosts = 0;
                }
            }
        } catch (InterruptedException ignored) {
        } catch (IOException exception) {
            status = "Videoübertragung konnte nicht gestartet werden";
        } finally {
            link.networkListener = null;
            closeStream(true);
            if (discovery != null) discovery.interrupt();
        }
    }

    synchronized String diagnostics() {
        VideoSocket active = stream;
        return "queueFrames=" + queue.size() + "; queueMs=" + (queue.isEmpty() ? 0 : SystemClock.elapsedRealtime() - queue.peek().time) +
                "; writeMs=" + lastWriteMs + "; packets=" + packetsSent + "; sendFailures=" + sendFailures +
                (active == null ? "; protocol=POST" : "; " + active.diagnostics());
    }

    private String route() {
        return localRoute ? "ELW-WLAN" : "Internet-Relay";
    }

    /**
     * A socket counts as confirmed by its own flag. The POST path is confirmed once a receipt is
     * recorded.
     */
    private void confirmConnection() {
        VideoSocket socket = stream;
        boolean confirmed = current != null && (socket != null ? socket.isOpen()
                && socket.confirmed() : lastPostReceipt >= 0);
        if (confirmed) StreamTrace.connected(traceToken, route());
    }

    /**
     * A lost local endpoint is reported to the link and forgotten so discovery can find it again.
     * The route then falls back to the Internet estimate.
     */
    private void connectionLost() {
        sendFailures++;
        StreamTrace.lost(traceToken);
        lastPostReceipt = -1;
        if (localRoute) {
            link.lost(current);
            discovered = null;
        }
        closeStream(false);
        current = null;
        selectRoute(false);
        reset();
        status = "Verbindung wird neu aufgebaut";
    }

    /**
     * Without a socket, the last write duration stands in for response time, and contact age is
     * measured from the last POST receipt.
     */
    synchronized TransportSnapshot snapshot() {
        long now = SystemClock.elapsedRealtime();
        VideoSocket socket = stream;
        boolean connected = current != null;
        boolean confirmed = connected && (socket != null ? socket.isOpen() && socket.confirmed()
                : lastPostReceipt >= 0);
        return new TransportSnapshot(connected ? route() : "", confirmed, socket != null,
                socket != null ? socket.responseMs() : lastPostReceipt >= 0 ? lastWriteMs : -1,
                socket != null ? socket.contactAgeMs() : lastPostReceipt >= 0 ? Math.max(0, now - lastPostReceipt) : -1,
                socket != null ? socket.pendingPackets() : 0, socket != null ? socket.pendingAgeMs() : 0,
                queue.isEmpty() ? 0 : Math.max(0, now - queue.peek().time), queue.size(), lastWriteMs, sendFailures,
                now - lastSent > STALLED_QUEUE_MS ? 0 : measuredMbps);
    }

    /**
     * Opens the socket lazily. An IOException is logged and returns false, which the run loop
     * treats as a lost connection.
     */
    private boolean send(byte[] payload) {
        try {
            if (stream == null) stream = current.videoSocket();
            VideoSocket socket = stream;
            if (socket == null) return current.sendVideo(payload);
            if (!socket.isOpen()) return false;
            socket.send(payload);
            return true;
        } catch (IOException exception) {
            Diagnostics.log("transport.send_failed", exception.getMessage());
            return false;
        }
    }

    /**
     * Clears the field before closing so other threads already see no stream.
     */
    private void closeStream(boolean stop) {
        VideoSocket socket = stream;
        stream = null;
        if (socket != null) socket.close(stop);
    }

    /**
     * Pressure means 6 or more queued samples, or an oldest sample older than 180 ms.
     */
    private synchronized boolean backlogPressure() {
        return queue.size() >= 6 || !queue.isEmpty()
                && SystemClock.elapsedRealtime() - queue.peek().time > 180;
    }

    private synchronized byte[] nextPacket() throws IOException, InterruptedException {
        if (!stopped && queue.isEmpty()) wait(50);
        if (stopped || queue.isEmpty()) return null;
        // Let a first burst share an access unit, but bound the extra startup latency to keep the session live.
        long deadline = queue.peek().time + (sequence == 0 ? 200 : 1_200);
        while (!stopped && queue.size() < 2 && SystemClock.elapsedRealtime() < deadline) wait(Math.max(1, deadline - SystemClock.elapsedRealtime()));
        if (queue.isEmpty() || stopped) return null;
        // Drops the queue when more than 4 samples are queued and the oldest exceeds 1,400 or 600
        // ms, or when any oldest sample exceeds STALLED_QUEUE_MS.
        if (queue.size() > 4 && SystemClock.elapsedRealtime() - queue.peek().time > (localRoute ? 1_400 : 600)
                || SystemClock.elapsedRealtime() - queue.peek().time > STALLED_QUEUE_MS) {
            recoverQueue();
            return null;
        }
        List<Sample> selected = new ArrayList<>();
        // A single queued sample is sent on its own once the wait above has ended without a successor.
        boolean allowSingleSample = queue.size() == 1;
        int size = HEADER + sps.length + pps.length;
        // Takes up to 6 samples and stops before a later keyframe, so each keyframe begins a
        // packet. The last queued sample stays behind so its pts can give the previous duration.
        // Example: with 3 non-key samples queued, 2 are taken and 1 is kept.
        while ((queue.size() > 1 || allowSingleSample && !queue.isEmpty()) && selected.size() < 6 && (selected.isEmpty() || !queue.peek().key)) {
            int sampleSize = 17 + queue.peek().data.length;
            // An oversized first sample resets the stream; otherwise the packet simply closes
            // early.
            if (size + sampleSize > ABSOLUTE_MAX_FRAME_BYTES) {
                if (selected.isEmpty()) {
                    Diagnostics.log("video.frame_rejected", "Schlüsselbild überschreitet Paketgrenze");
                    reset();
                    return null;
                }
                break;
            }
            Sample taken = queue.remove();
            selected.add(taken);
            queuedBytes -= taken.data.length;
            size += sampleSize;
        }
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(output);
        // This write order must match the HEADER size and the receiver's parser.
        data.writeInt(FRAME_MAGIC);
        data.write(id);
        data.writeInt(sequence++);
        data.writeShort(width);
        data.writeShort(height);
        data.writeShort(sps.length);
        data.writeShort(pps.length);
        data.writeShort(selected.size());
        data.writeShort(0);
        data.write(sps);
        data.write(pps);
        for (int i = 0; i < selected.size(); i++) {
            Sample sample = selected.get(i);
            // The duration comes from the next selected sample, then the next queued one, or else
            // frameInterval.
            long nextPts = i + 1 < selected.size() ? selected.get(i + 1).pts : queue.isEmpty() ? sample.pts + frameInterval : queue.peek().pts;
            long duration = nextPts - sample.pts;
            if (duration > 1_500_000L) {
                reset();
                return null;
            }
            // Timestamps are written relative to origin and clamped at 0, and durations are at
            // least 1 ms.
            data.writeLong(Math.max(0, sample.pts - origin));
            data.writeInt((int) Math.max(1_000, duration));
            data.writeInt(sample.data.length);
            data.writeByte(sample.key ? 1 : 0);
            data.write(sample.data);
            // offer reads this end time to place pauses and recovery keyframes.
            lastOutputEnd = sample.pts + Math.max(1_000, duration);
        }
        return output.toByteArray();
    }

    static byte[] bytes(ByteBuffer value) {
        // Reading from a duplicate leaves the caller's buffer position unchanged.
        ByteBuffer duplicate = value.duplicate();
        byte[] result = new byte[duplicate.remaining()];
        duplicate.get(result);
        return result;
    }

    static List<byte[]> nals(byte[] data) {
        return H264.nals(data);
    }

    static byte[] avcc(byte[] annexB) throws IOException {
        return H264.avcc(annexB);
    }

    /**
     * pts is the transport timestamp after idleOffset, and time is the elapsedRealtime at enqueue,
     * used for age checks.
     */
    private static final class Sample {
        final byte[] data;
        final long pts;
        final boolean key;
        final long time;
        Sample(byte[] data, long pts, boolean key, long time) {
            this.data = data;
            this.pts = pts;
            this.key = key;
            this.time = time;
        }
    }
}
