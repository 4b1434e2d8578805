/*
 * Unit tests for pure rules. They cover H264 NAL splitting, AVCC conversion and key-frame
 * detection, and the StreamState and PilotStatus labels picked from a running flag, a message and
 * a TransportSnapshot. They also cover Endpoint URL and key checks, the Upload-Offset check and
 * RelayDirectory parsing. The static relay and directory helpers build directory JSON by string
 * concatenation and are shared with PairingRulesTest.
 */
package de.fenlenor.sender;

import static org.junit.Assert.*;

import java.io.IOException;
import java.util.List;

import org.junit.Test;

public class RulesTest {
    /**
     * 32 characters, the shortest key length these tests treat as valid.
     */
    private static final String KEY = "k".repeat(32);

    /**
     * Varargs ints let tests write values such as 0xe5 without casts; anything above 127 wraps to
     * a negative byte.
     */
    private static byte[] b(int... values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) bytes[i] = (byte) values[i];
        return bytes;
    }

    /**
     * Compares unit by unit with assertArrayEquals, since equals on byte[] compares references.
     */
    private static void units(List<byte[]> actual, byte[]... expected) {
        assertEquals(expected.length, actual.size());
        for (int i = 0; i < expected.length; i++) assertArrayEquals(expected[i], actual.get(i));
    }

    /**
     * Length-prefixed reading is expected only when every 4-byte big-endian length and its unit
     * fit exactly: here 2 covers 0x65 01 and 1 covers 0x41.
     */
    @Test public void nalsLengthPrefixedOnlyWhenFullyValidElseAnnexBOrBareUnit() {
        units(H264.nals(b(0, 0, 0, 2, 0x65, 1, 0, 0, 0, 1, 0x41)), b(0x65, 1), b(0x41));
        // A byte left over: read as Annex-B instead.
        units(H264.nals(b(0, 0, 0, 1, 0x65, 0)), b(0x65, 0));
        // Type 24, type 0, forbidden bit, length past the end.
        for (byte[] invalid : new byte[][] { b(0, 0, 0, 2, 0x78, 0x41), b(0, 0, 0, 2, 0, 0x41), b(0, 0, 0, 2, 0xe5, 0x41), b(0, 0, 0, 9, 0x65) })
            assertTrue(H264.nals(invalid).isEmpty());
        // 4- and 3-byte start codes; no empty units.
        units(H264.nals(b(0, 0, 0, 1, 0x67, 0x42, 0, 0, 1, 0, 0, 1, 0x68, 0xce, 0, 0, 0, 1, 0x65, 0x88, 0, 0, 1)),
                b(0x67, 0x42), b(0x68, 0xce), b(0x65, 0x88));
        // No start code and a valid header byte (0x65, type 5), so the whole buffer is one bare
        // unit.
        units(H264.nals(b(0x65, 0x88, 0x84)), b(0x65, 0x88, 0x84));
        // Refused bare inputs: 0x85 has the forbidden bit set, 0x60 is type 0, 0x78 is type 24,
        // and empty input holds nothing.
        for (byte[] bare : new byte[][] { b(0x85, 1, 2), b(0x60, 1, 2), b(0x78, 1, 2), b() }) assertTrue(H264.nals(bare).isEmpty());
    }

    @Test public void avccKeepsSliceDataAndKeyFrameFindsIdr() throws IOException {
        // The input holds a delimiter (type 9), SPS (type 7), PPS (type 8) and an IDR slice (type
        // 5); only the slice stays, prefixed with its length 2.
        byte[] frame = H264.avcc(b(0, 0, 0, 1, 0x09, 0xf0, 0, 0, 0, 1, 0x67, 0x42, 0, 0, 1, 0x68, 0xce, 0, 0, 1, 0x65, 0x88));
        assertArrayEquals(b(0, 0, 0, 2, 0x65, 0x88), frame);
        assertTrue(H264.keyFrame(frame));
        // 0x41 is type 1, a non-IDR slice, so there is no key frame.
        assertFalse(H264.keyFrame(H264.avcc(b(0, 0, 1, 0x41, 0x9a))));
        // Annex-B input: a type 5 unit counts even when it follows a type 1.
        assertTrue(H264.keyFrame(b(0, 0, 0, 1, 0x41, 0, 0, 0, 1, 0x65)));
        assertFalse(H264.keyFrame(b(0, 0, 0, 0, 0, 0, 0, 1, 0x65)));
        assertFalse(H264.keyFrame(b(0, 0, 0, 5, 0x65)));
        // Empty input yields no unit, which avcc reports as IOException.
        assertThrows(IOException.class, () -> H264.avcc(b()));
    }

    /**
     * Each row is running flag, message, expected label. A failure message gives "Streamfehler"
     * even with running false, so errors are checked before the off state.
     */
    @Test public void streamStateErrorsFirstThenOffThenRoutesAndTransitions() {
        String[][] cases = {
            { "false", "Start fehlgeschlagen", "Streamfehler" }, { "true", "Encoder konnte nicht starten", "Streamfehler" },
            { "false", "Live über ELW-WLAN", "Stream aus" },
            { "true", "Live über ELW-WLAN", "Live · ELW-WLAN" }, { "true", "Live über Internet", "Live · Internet" },
            { "true", "Fernbedienung gesperrt · Übertragung pausiert", "Stream pausiert" },
            { "true", "Netz gewechselt · Verbindung wird aufgebaut", "Netzwerkwechsel" },
            { "true", "Verbindung wird neu aufgebaut", "Verbindung wird wiederhergestellt" },
            { "true", "Live über Internet-Relay", "Verbindung wird aufgebaut" } };
        // The message, c[1], doubles as the assertion text.
        for (String[] c : cases) assertEquals(c[1], c[2], StreamState.of(Boolean.parseBoolean(c[0]), c[1]).label);
    }

    /**
     * Builds a running-stream status; the arguments follow TransportSnapshot's constructor order,
     * with the fields not under test fixed at 10, 0 and 1.
     */
    private static PilotStatus of(String route, boolean confirmed, boolean heartbeat, long contactAge, int pending,
            long pendingAge, long queueMs, int queued, long writeMs, Integer rssi) {
        return PilotStatus.of(true, "Live über ELW-WLAN", new TransportSnapshot(route, confirmed, heartbeat, 10, contactAge,
                pending, pendingAge, queueMs, queued, writeMs, 0, 1), rssi);
    }

    private static String wlan(boolean heartbeat, long contactAge, int pending, long pendingAge, long queueMs, int queued, long writeMs, Integer rssi) {
        return of("ELW-WLAN", true, heartbeat, contactAge, pending, pendingAge, queueMs, queued, writeMs, rssi).title;
    }

    @Test public void pilotStatusFirstMatchInPriorityOrder() {
        // Not running wins over everything, even a failure message and a null snapshot.
        assertEquals("Stream aus", PilotStatus.of(false, "fehlgeschlagen", null, -90).title);
        // A paused message outranks the failure word in the same text.
        assertEquals("Bildschirmaufnahme pausiert", PilotStatus.of(true, "pausiert, Start fehlgeschlagen", TransportSnapshot.EMPTY, -90).title);
        assertEquals("Bildschirmaufnahme gestört", PilotStatus.of(true, "Encoder konnte nicht starten", TransportSnapshot.EMPTY, null).title);
        // Unconfirmed routes get a route-specific hint: relay wording for Internet-Relay, receiver
        // wording otherwise, an empty route included.
        assertTrue(of("Internet-Relay", false, true, 0, 0, 0, 0, 0, 0, null).hint.startsWith("Der Relay-Server"));
        assertTrue(of("", false, true, 0, 0, 0, 0, 0, 0, null).hint.startsWith("Der Empfänger bestätigt"));
        // One pending packet older than 2500 ms, with last contact 7000 ms ago, reports a missing
        // video confirmation.
        PilotStatus unacked = of("ELW-WLAN", true, true, 7000, 1, 2501, 0, 0, 0, -90);
        assertEquals("Videobestätigung fehlt", unacked.title);
        assertTrue(unacked.hint.startsWith("Videodaten werden nicht"));
        // Contact age 2499 picks the "receiver answers" hint and 2500 the video hint, so the
        // boundary sits at 2500 ms.
        assertTrue(of("ELW-WLAN", true, true, 2499, 1, 2501, 0, 0, 0, null).hint.startsWith("Der Empfänger meldet sich"));
        assertTrue(of("ELW-WLAN", true, true, 2500, 1, 2501, 0, 0, 0, null).hint.startsWith("Videodaten"));
        // Pending age 2500 ms is not yet over the limit that 2501 crossed.
        assertEquals("ELW bestätigt", wlan(true, 0, 1, 2500, 0, 0, 0, null));
        // With heartbeats, silence outranks signal and backlog; without, it comes after them.
        assertEquals("Antwort bleibt aus", wlan(true, 6501, 0, 0, 2000, 9, 0, -90));
        // -80 dBm counts as weak and -79 does not; without heartbeats, the 9000 ms age is not
        // checked first.
        assertEquals("WLAN-Signal schwach", wlan(false, 9000, 0, 0, 2000, 9, 0, -80));
        // 1001 ms of queue with 4 frames counts as backlog.
        assertEquals("Bilder warten auf Versand", wlan(false, 9000, 0, 0, 1001, 4, 0, -79));
        // A write time of 701 ms also counts as waiting.
        assertEquals("Bilder warten auf Versand", wlan(true, 6500, 1, 100, 0, 0, 701, null));
        // With 3 frames the 1001 ms queue is no backlog and 700 ms of writing is within the limit,
        // so 6501 ms of contact age gives "Kein neuer Versand".
        assertEquals("Kein neuer Versand", wlan(false, 6501, 0, 0, 1001, 3, 700, null));
        // 6500 ms is not yet over that limit, so the confirmed route wins.
        assertEquals("ELW bestätigt", wlan(false, 6500, 1, 0, 5000, 3, 700, null));
        // On the relay route, 4 frames waiting 1000 ms stay under the 1001 that counts as backlog.
        assertEquals("Relay bestätigt", of("Internet-Relay", true, true, 0, 0, 0, 1000, 4, 0, null).title);
    }

    /**
     * Relay endpoints need https and a bare or root path, with no query, fragment, user or
     * out-of-range port. ELW endpoints need http to a private or link-local address, or to
     * 127.0.0.1.
     */
    @Test public void endpointChecksSchemeAddressPathAndKey() {
        for (String relay : new String[] { "https://relay.example", " https://relay.example:8443/ " }) new Endpoint(relay, KEY, true);
        // 172.16 through 172.31 are in range; 172.32 below is not.
        for (String elw : new String[] { "http://10.1.2.3:8080", "http://192.168.0.9/", "http://172.16.0.1", "http://172.31.255.1",
                "http://169.254.1.1", "http://127.0.0.1:9000" }) new Endpoint(elw, KEY, false);
        // 128 URL-safe characters, the longest key accepted.
        new Endpoint("https://relay.example", "aZ09_-".repeat(21) + "ab", true);
        for (String relay : new String[] { "http://relay.example", "https://relay.example/api", "https://relay.example?x=1",
                "https://relay.example#f", "https://user@relay.example", "https://relay.example:0", "https://relay.example:70000", "relay.example" })
            assertThrows(IllegalArgumentException.class, () -> new Endpoint(relay, KEY, true));
        for (String elw : new String[] { "https://10.0.0.1", "http://elw.local", "http://172.32.0.1", "http://8.8.8.8", "http://127.0.0.2" })
            assertThrows(IllegalArgumentException.class, () -> new Endpoint(elw, KEY, false));
        for (String key : new String[] { "k".repeat(31), "k".repeat(129), "k".repeat(31) + "+" })
            assertThrows(IllegalArgumentException.class, () -> new Endpoint("http://10.0.0.1", key, false));
    }

    /**
     * Only the status and the Upload-Offset value vary; the other fields are null or false.
     */
    private static Endpoint.Response offered(int status, String offset) {
        return new Endpoint.Response(status, "elw", null, offset, false, false);
    }

    /**
     * An offset counts only on a 204 and when it parses to a number from 0 up to the requested
     * 1000; anything else throws IOException.
     */
    @Test public void uploadOffsetOnlyWithin0AndRequested() throws IOException {
        assertEquals(600, offered(204, "600").uploadOffset(1000));
        assertEquals(1000, offered(204, "1000").uploadOffset(1000));
        for (Endpoint.Response bad : new Endpoint.Response[] { offered(204, "1001"), offered(204, "-1"), offered(204, "abc"),
                offered(204, null), offered(200, "600") })
            assertThrows(IOException.class, () -> bad.uploadOffset(1000));
    }

    /**
     * Neither helper escapes its arguments, so callers pass only plain text.
     */
    static String relay(String name, String url, String key) {
        return "{\"name\":\"" + name + "\",\"url\":\"" + url + "\",\"senderKey\":\"" + key + "\"}";
    }

    static String directory(int version, String... relays) {
        return "{\"version\":" + version + ",\"relays\":[" + String.join(",", relays) + "]}";
    }

    /**
     * Eight relays parse and nine fail, and names are trimmed and may have 64 characters. Any bad
     * entry (version other than 1, a blank or 65-character name, a repeated URL, http, a short
     * key) rejects the whole directory.
     */
    @Test public void relayDirectoryIsAllOrNothing() throws Exception {
        String[] nine = new String[9];
        for (int i = 0; i < 9; i++) nine[i] = relay("R" + i, "https://r" + i + ".example", KEY);
        // copyOf keeps the first 8 of the 9 entries.
        assertEquals(8, RelayDirectory.parse(directory(1, java.util.Arrays.copyOf(nine, 8))).size());
        List<RelayDirectory.Entry> two = RelayDirectory.parse(directory(1, relay("  Nord ", "https://a.example", KEY),
                relay("n".repeat(64), "https://a.example/", "x".repeat(40))));
        assertEquals("Nord", two.get(0).name);
        assertEquals("https://a.example/", two.get(1).url);
        assertTrue(RelayDirectory.parse(directory(1)).isEmpty());
        String good = relay("Nord", "https://a.example", KEY);
        for (String bad : new String[] { directory(2, good), directory(1, nine), directory(1, good, relay(" ", "https://b.example", KEY)),
                directory(1, good, relay("n".repeat(65), "https://b.example", KEY)), directory(1, good, relay("Süd", "https://a.example", KEY)),
                directory(1, good, relay("Süd", "http://b.example", KEY)), directory(1, good, relay("Süd", "https://b.example", "kurz")) })
            assertThrows(bad, Exception.class, () -> RelayDirectory.parse(bad));
    }
}
