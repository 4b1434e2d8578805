package de.fenlenor.sender;

/** One reading of the video transport's state, taken by VideoTransport.snapshot(). */
final class TransportSnapshot {
    static final TransportSnapshot EMPTY = new TransportSnapshot("", false, false, -1, -1, 0, 0, 0, 0, 0, 0, 0);

    /** "ELW-WLAN", "Internet-Relay", or empty while no endpoint is in use. */
    final String route;
    final boolean confirmed;
    /** True while the persistent socket, which sends heartbeats, carries the video. */
    final boolean heartbeat;
    final long responseMs;
    final long contactAgeMs;
    final int pending;
    final long pendingAgeMs;
    final long queueMs;
    final int queuedFrames;
    final long writeMs;
    final long sendFailures;
    final double mbps;

    TransportSnapshot(String route, boolean confirmed, boolean heartbeat, long responseMs, long contactAgeMs,
            int pending, long pendingAgeMs, long queueMs, int queuedFrames, long writeMs, long sendFailures,
            double mbps) {
        this.route = route;
        this.confirmed = confirmed;
        this.heartbeat = heartbeat;
        this.responseMs = responseMs;
        this.contactAgeMs = contactAgeMs;
        this.pending = pending;
        this.pendingAgeMs = pendingAgeMs;
        this.queueMs = queueMs;
        this.queuedFrames = queuedFrames;
        this.writeMs = writeMs;
        this.sendFailures = sendFailures;
        this.mbps = mbps;
    }
}
