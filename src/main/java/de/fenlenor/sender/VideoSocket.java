package de.fenlenor.sender;

import android.net.Network;
import android.os.SystemClock;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLSocketFactory;

/**
 * The persistent video connection: a WebSocket on <base>/api/live (wss for https endpoints) that
 * carries each packet as one binary message. The receiver answers "ack <n>" with the number of
 * packets accepted on this connection so far, and "heartbeat" once a second.
 */
final class VideoSocket {
    private final WebSocketClient client;
    private final String role;
    /** Send times of the packets not yet acknowledged, oldest first. */
    private final ArrayDeque<Long> pending = new ArrayDeque<>();
    private long acknowledged, responseMs = -1, lastContact;
    private volatile boolean closed;
    /** X-Fenlenor-Role of the handshake's answer. */
    private volatile String answeredRole;

    VideoSocket(URI base, String key, String role, Network network) throws IOException {
        this.role = role;
        boolean secure = "https".equals(base.getScheme());
        int port = base.getPort() > 0 ? base.getPort() : secure ? 443 : 80;
        int timeout = role.equals("elw") ? 1500 : 3500;
        URI target;
        try {
            target = new URI(secure ? "wss" : "ws", null, base.getHost(), port, "/api/live", null, null);
        } catch (URISyntaxException invalid) {
            throw new IOException(invalid.getMessage());
        }
        client = new WebSocketClient(target, Collections.singletonMap("Authorization", "Bearer " + key)) {
            @Override public void onOpen(ServerHandshake handshake) {
                answeredRole = handshake.getFieldValue("X-Fenlenor-Role");
                // The handshake's answer is the receiver's first contact.
                received("");
            }
            @Override public void onMessage(String message) { received(message); }
            @Override public void onClose(int code, String reason, boolean remote) { }
            @Override public void onError(Exception error) { }
        };
        // The TCP connection is made here, bound to the endpoint's network when it has one, so
        // the video leaves over that network instead of the default route.
        Socket socket = network == null ? new Socket() : network.getSocketFactory().createSocket();
        try {
            InetAddress address = network == null ? InetAddress.getByName(base.getHost()) : network.getByName(base.getHost());
            socket.connect(new InetSocketAddress(address, port), timeout);
            if (secure) socket = ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(socket, base.getHost(), port, true);
            client.setSocket(socket);
            // A refused handshake (401) or a wrong role closes the connection and fails the open.
            if (!client.connectBlocking(timeout, TimeUnit.MILLISECONDS)) throw new IOException("WebSocket abgelehnt");
            if (!role.equals(answeredRole)) throw new IOException("WebSocket-Rolle " + answeredRole);
        } catch (IOException | RuntimeException failed) {
            closed = true;
            client.close();
            socket.close();
            throw failed;
        } catch (InterruptedException interrupted) {
            closed = true;
            socket.close();
            Thread.currentThread().interrupt();
            throw new IOException("WebSocket-Aufbau unterbrochen");
        }
    }

    private synchronized void received(String message) {
        lastContact = SystemClock.elapsedRealtime();
        if (!message.startsWith("ack ")) return;
        long count;
        try {
            count = Long.parseLong(message.substring(4).trim());
        } catch (NumberFormatException ignored) {
            return;
        }
        // The response time is measured for the newest packet this acknowledgement covers.
        Long sent = null;
        while (acknowledged < count && !pending.isEmpty()) {
            sent = pending.poll();
            acknowledged++;
        }
        if (sent != null) responseMs = lastContact - sent;
    }

    boolean isOpen() {
        return !closed && client.isOpen();
    }

    /** True once the receiver acknowledged at least one packet on this connection. */
    synchronized boolean confirmed() {
        return acknowledged > 0;
    }

    /** Time from sending the last acknowledged packet to its acknowledgement; -1 before any. */
    synchronized long responseMs() {
        return responseMs;
    }

    /** Time since the receiver was last heard from (handshake, acknowledgement or heartbeat). */
    synchronized long contactAgeMs() {
        return Math.max(0, SystemClock.elapsedRealtime() - lastContact);
    }

    synchronized int pendingPackets() {
        return pending.size();
    }

    /** Age of the oldest packet still waiting for its acknowledgement; 0 when none waits. */
    synchronized long pendingAgeMs() {
        return pending.isEmpty() ? 0 : Math.max(0, SystemClock.elapsedRealtime() - pending.peek());
    }

    void send(byte[] packet) throws IOException {
        if (!isOpen()) throw new IOException("WebSocket geschlossen");
        synchronized (this) {
            pending.add(SystemClock.elapsedRealtime());
        }
        try {
            client.send(packet);
        } catch (RuntimeException failed) {
            throw new IOException("WebSocket: " + failed.getMessage());
        }
    }

    /** stop ends the stream for the receiver (1000 "stop"); otherwise only the connection drops. */
    void close(boolean stop) {
        if (closed) return;
        closed = true;
        client.close(stop ? 1000 : 1001, stop ? "stop" : "reconnect");
    }

    synchronized String diagnostics() {
        return "protocol=websocket; role=" + role + "; pending=" + pending.size() + "; pendingMs=" + pendingAgeMs()
                + "; responseMs=" + responseMs + "; contactMs=" + contactAgeMs();
    }
}
