package de.fenlenor.sender;

import android.net.Network;

import java.io.IOException;
import java.net.URI;

/** SKELETON: the persistent video connection (issue 4). */
final class VideoSocket {
    VideoSocket(URI base, String key, String role, Network network) throws IOException { throw new IOException("not yet"); }
    boolean isOpen() { return false; }
    boolean confirmed() { return false; }
    long responseMs() { return -1; }
    long contactAgeMs() { return -1; }
    int pendingPackets() { return 0; }
    long pendingAgeMs() { return 0; }
    void send(byte[] packet) throws IOException { }
    void close(boolean stop) { }
    String diagnostics() { return "protocol=websocket"; }
}
