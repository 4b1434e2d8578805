/*
 * Drives StreamTrace through two streams with repeated and outdated calls. Through PilotJournal it
 * checks that each change is recorded once and only for the current stream's token. Entries may
 * appear after the calls return, so the test polls the journal for up to 10 seconds before
 * comparing.
 */
package de.fenlenor.sender;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StreamTraceTest {
    @Test public void eventsOncePerChangeAndOnlyForTheCurrentStream() throws Exception {
        Diagnostics.init(RuntimeEnvironment.getApplication());
        StreamTrace.start();
        // Transport reports carry this token; once the next start has happened, reports with it
        // are ignored.
        long first = StreamTrace.token();
        StreamTrace.waiting(first);
        StreamTrace.waiting(first);
        StreamTrace.connected(first, "ELW-WLAN");
        StreamTrace.connected(first, "ELW-WLAN");
        StreamTrace.lost(first);
        StreamTrace.lost(first);
        // Connecting after a loss gives "Verbindung wiederhergestellt"; the next connect on
        // another route gives "Übertragungsweg gewechselt".
        StreamTrace.connected(first, "ELW-WLAN");
        StreamTrace.connected(first, "Internet-Relay");
        StreamTrace.switching(first);
        StreamTrace.switching(first);
        // Pausing adds no entry, and the connect after the switch counts as a recovery.
        StreamTrace.paused(first, true);
        StreamTrace.connected(first, "Internet-Relay");
        StreamTrace.stop("Vom Piloten beendet.");
        StreamTrace.stop("zweimal");
        // A transport of the stopped stream still reporting is ignored, before and after the next start.
        StreamTrace.lost(first);
        StreamTrace.start();
        // The old token is ignored after the restart; only the connect with the fresh token gives
        // "Verbindung hergestellt".
        StreamTrace.connected(first, "ELW-WLAN");
        StreamTrace.waiting(first);
        StreamTrace.connected(StreamTrace.token(), "Internet-Relay");
        StreamTrace.stop("Die Bildschirmfreigabe wurde beendet.");
        List<String> expected = Arrays.asList("Stream gestartet", "Kein Empfänger erreichbar", "Verbindung hergestellt",
                "Verbindung unterbrochen", "Verbindung wiederhergestellt", "Übertragungsweg gewechselt",
                "Netzwerkwechsel erkannt", "Verbindung wiederhergestellt", "Stream beendet",
                "Stream gestartet", "Verbindung hergestellt", "Stream beendet");
        List<String> titles = new ArrayList<>();
        for (long deadline = System.currentTimeMillis() + 10_000; titles.size() < expected.size() && System.currentTimeMillis() < deadline; Thread.sleep(20)) {
            titles.clear();
            // recent lists newest first; inserting at 0 restores call order.
            for (PilotJournal.Entry entry : PilotJournal.recent(false)) titles.add(0, entry.title);
        }
        assertEquals(expected, titles);
        // Counting from the newest, index 6 is "Übertragungsweg gewechselt", whose detail names
        // the new route.
        assertEquals("Jetzt über Internet-Relay", PilotJournal.recent(false).get(6).detail);
    }
}
