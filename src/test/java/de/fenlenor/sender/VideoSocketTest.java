/*
 * Runs a local Java-WebSocket server as the receiver and checks VideoSocket against it. The
 * handshake must carry the Bearer key, and the answer must name the expected role. Binary sends
 * arrive as packets, and the text messages "ack N" and "heartbeat" update confirmation, response
 * time, pending packets and contact age. Times follow Robolectric's clock, which later() moves by
 * exact amounts, while delivery across threads is awaited by polling.
 */
package de.fenlenor.sender;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft;
import org.java_websocket.exceptions.InvalidDataException;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.handshake.ServerHandshakeBuilder;
import org.java_websocket.server.WebSocketServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VideoSocketTest {
    /**
     * 43 characters, the length of 32 bytes in unpadded Base64.
     */
    private static final String KEY = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFG";
    /** What the receiver saw: "packet <bytes>" per binary message, "<code> <reason>" per close. */
    private final List<String> seen = new CopyOnWriteArrayList<>();
    /**
     * Set on a server thread in onOpen and read by the test thread, hence volatile.
     */
    private volatile WebSocket peer;
    private WebSocketServer server;
    private URI base;

    @Before public void receiver() throws Exception {
        CountDownLatch started = new CountDownLatch(1);
        // Port 0 takes a free port; base is built from the one actually bound.
        server = new WebSocketServer(new InetSocketAddress("127.0.0.1", 0)) {
            @Override public ServerHandshakeBuilder onWebsocketHandshakeReceivedAsServer(WebSocket c, Draft d, ClientHandshake request) throws InvalidDataException {
                // A wrong or missing key fails the handshake, which VideoSocket must turn into an
                // IOException.
                if (!("Bearer " + KEY).equals(request.getFieldValue("Authorization"))) throw new InvalidDataException(CloseFrame.POLICY_VALIDATION, "401");
                ServerHandshakeBuilder answer = super.onWebsocketHandshakeReceivedAsServer(c, d, request);
                // The role the client compares against; the test expecting "relay" must be refused
                // by this "elw" answer.
                answer.put("X-Fenlenor-Role", "elw");
                return answer;
            }
            @Override public void onOpen(WebSocket c, ClientHandshake h) { peer = c; }
            // Taken from the close frame itself: the socket may be gone before the answering frame is written.
            @Override public void onClosing(WebSocket c, int code, String reason, boolean remote) { seen.add(code + " " + reason); }
            @Override public void onClose(WebSocket c, int code, String reason, boolean remote) { }
            @Override public void onMessage(WebSocket c, String message) { seen.add(message); }
            @Override public void onMessage(WebSocket c, ByteBuffer message) { seen.add("packet " + message.remaining()); }
            @Override public void onError(WebSocket c, Exception error) { }
            @Override public void onStart() { started.countDown(); }
        };
        server.start();
        // The server runs on its own thread; waiting for onStart makes sure the port is bound
        // before base is read.
        assertTrue(started.await(10, TimeUnit.SECONDS));
        base = URI.create("http://127.0.0.1:" + server.getPort());
    }

    @After public void stop() throws Exception {
        server.stop(1000);
    }

    /**
     * Polls every 10 ms and fails after 10 seconds; used for effects that travel to the server
     * thread and back.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (long deadline = System.currentTimeMillis() + 10_000; !condition.getAsBoolean(); Thread.sleep(10))
            assertTrue(System.currentTimeMillis() < deadline);
    }

    /**
     * Advances the main looper and its clock by exactly ms, so ages and response times come out as
     * whole numbers.
     */
    private static void later(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test public void refusedWithWrongKeyOrRole() {
        // First a key differing in one character, then the right key with a role the server
        // doesn't send.
        for (String[] attempt : new String[][] { { KEY.replace('0', 'x'), "elw" }, { KEY, "relay" } }) {
            try {
                new VideoSocket(base, attempt[0], attempt[1], null);
                fail(attempt[1]);
            } catch (IOException refused) {
            }
        }
    }

    @Test public void acknowledgementsGiveConfirmationResponseAndPending() throws Exception {
        VideoSocket socket = new VideoSocket(base, KEY, "elw", null);
        assertTrue(socket.isOpen());
        assertFalse(socket.confirmed());
        // -1 until the first acknowledgement.
        assertEquals(-1, socket.responseMs());
        socket.send(new byte[10]);
        later(100);
        socket.send(new byte[20]);
        socket.send(new byte[30]);
        later(50);
        assertEquals(3, socket.pendingPackets());
        // Pending age follows the oldest unacknowledged packet, sent 100 + 50 = 150 ms ago.
        assertEquals(150, socket.pendingAgeMs());
        await(() -> seen.size() == 3);
        assertEquals(List.of("packet 10", "packet 20", "packet 30"), seen);
        // "ack 2": two packets accepted so far; the newest of them was sent 50 ms ago.
        peer.send("ack 2");
        await(() -> socket.pendingPackets() == 1);
        assertTrue(socket.confirmed());
        assertEquals(50, socket.responseMs());
        // The third packet, now the oldest pending one, went out with the second 50 ms ago.
        assertEquals(50, socket.pendingAgeMs());
        // An acknowledgement counts as contact too.
        assertEquals(0, socket.contactAgeMs());
        later(3_000);
        assertEquals(3_000, socket.contactAgeMs());
        peer.send("heartbeat");
        await(() -> socket.contactAgeMs() == 0);
        assertEquals(1, socket.pendingPackets());
        peer.send("ack 3");
        await(() -> socket.pendingPackets() == 0);
        // The third packet left with the second, 50 + 3000 = 3050 ms before this ack.
        assertEquals(3_050, socket.responseMs());
        assertEquals(0, socket.pendingAgeMs());
        // Dropping the connection says "reconnect"; ending the stream says "stop".
        socket.close(false);
        await(() -> seen.contains("1001 reconnect"));
        assertFalse(socket.isOpen());
        // A closed socket refuses further sends.
        assertThrows(IOException.class, () -> socket.send(new byte[1]));
        // After a close without stop, a fresh socket connects and sends as a reconnect would.
        VideoSocket next = new VideoSocket(base, KEY, "elw", null);
        next.send(new byte[5]);
        await(() -> seen.contains("packet 5"));
        next.close(true);
        await(() -> seen.contains("1000 stop"));
    }
}
