/*
 * Exercises PilotJournal, which keeps pilot-facing events in memory and as JSON lines in
 * pilot.jsonl under the folder passed to init. describe turns a raw event name and detail into a
 * titled, levelled entry, or into null for an unknown event. record stores such an entry and
 * raises a revision counter, and recent lists entries newest first, optionally only problems.
 * Calling init again with the same folder keeps memory, while switching folders reloads from disk,
 * which is what the tests use to force a reload.
 */
package de.fenlenor.sender;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PilotJournalTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Writes raw text, creating the file if needed, so tests can plant lines the journal never
     * wrote.
     */
    private static void append(File file, String text) throws IOException {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    /**
     * The stored JSON shape of one entry; its length with an empty title sizes the padding in the
     * rotation test.
     */
    private static String line(long at, String title) {
        return "{\"at\":" + at + ",\"title\":\"" + title + "\",\"detail\":\"\",\"level\":0}\n";
    }

    @Test public void describeFormatsEncoderAndCaptureDetails() {
        // 8,000,000 bit/s shows as "8,0 Mbit/s" with a German decimal comma, and "1920x1080"
        // becomes "1920 × 1080 Pixel".
        assertEquals("1920 × 1080 Pixel · Ziel 8,0 Mbit/s", PilotJournal.describe("encoder.configured", "avc 1920x1080 bitrate=8000000", 0).detail);
        assertEquals("Encoder bereit · Ziel 2,5 Mbit/s", PilotJournal.describe("encoder.configured", "bitrate=2500000", 0).detail);
        assertEquals("1280 × 720 Pixel", PilotJournal.describe("encoder.configured", "1280x720", 0).detail);
        // Only the exact detail "paused" gives a warning (level 1); "Paused" and null both read as
        // resumed.
        assertEquals(1, PilotJournal.describe("capture.state", "paused", 0).level);
        for (String other : new String[] { "Paused", null })
            assertEquals("Übertragung fortgesetzt", PilotJournal.describe("capture.state", other, 0).title);
        assertNull(PilotJournal.describe("stream.unknown", "x", 0));
    }

    @Test public void keeps200ShowsNewest100AndFiltersProblems() throws IOException {
        File directory = folder.newFolder();
        PilotJournal.init(directory);
        long revision = PilotJournal.revision();
        // An unknown event is dropped without touching the revision.
        PilotJournal.record("stream.unknown", "x", 1);
        assertEquals(revision, PilotJournal.revision());
        // 50 warnings at 0–49, then 150 ordinary entries at 50–199: exactly 200, the retained
        // maximum.
        for (int i = 0; i < 50; i++) PilotJournal.record("stream.waiting", "", i);
        for (int i = 50; i < 200; i++) PilotJournal.record("stream.started", "", i);
        assertEquals(revision + 200, PilotJournal.revision());
        // recent shows at most 100 entries, newest first, so index 0 is at=199; the newest problem
        // is the last waiting entry, at=49.
        assertEquals(100, PilotJournal.recent(false).size());
        assertEquals(199, PilotJournal.recent(false).get(0).at);
        assertEquals(49, PilotJournal.recent(true).get(0).at);
        // An error counts as a problem; the 201st entry pushes out the oldest warning.
        PilotJournal.record("stream.interrupted", "", 200);
        List<PilotJournal.Entry> problems = PilotJournal.recent(true);
        assertEquals(50, problems.size());
        assertEquals(200, problems.get(0).at);
        assertEquals(1, problems.get(49).at);
        // The same folder keeps what is in memory; another one reloads from disk, skipping bad lines.
        append(new File(directory, "pilot.jsonl"), "kaputt\n{\"at\":5}\n" + line(201, "Stream beendet"));
        // The same folder is not reread, so the newest entry is still 200.
        PilotJournal.init(directory);
        assertEquals(200, PilotJournal.recent(false).get(0).at);
        PilotJournal.init(folder.newFolder());
        assertTrue(PilotJournal.recent(false).isEmpty());
        PilotJournal.init(directory);
        assertEquals(201, PilotJournal.recent(false).get(0).at);
        // From disk 202 valid lines remain and the newest 200 are kept (at 2 to 201), so the
        // problems are warnings 2–49 plus the error at 200: 49.
        assertEquals(49, PilotJournal.recent(true).size());
        // A failed write changes nothing.
        revision = PilotJournal.revision();
        // This folder doesn't exist, so nothing loads and the write fails; the entry isn't kept in
        // memory, but the revision still counts it.
        PilotJournal.init(new File(directory, "fehlt"));
        PilotJournal.record("stream.started", "", 300);
        assertTrue(PilotJournal.recent(false).isEmpty());
        assertEquals(revision + 1, PilotJournal.revision());
    }

    @Test public void rotatesPast256KiBAndLoadsPreviousBeforeCurrent() throws IOException {
        File directory = folder.newFolder(), current = new File(directory, "pilot.jsonl"), previous = new File(directory, "pilot.previous.jsonl");
        append(previous, line(1, "Stream gestartet"));
        // The 17 covers the 16 characters of "Stream gestartet" plus the final newline, making the
        // file exactly 256 × 1024 bytes.
        append(current, line(2, "Stream gestartet") + "x".repeat(256 * 1024 - line(2, "").length() - 17) + "\n");
        assertEquals(256 * 1024, current.length());
        PilotJournal.init(directory);
        // At exactly 256 KiB nothing rotates yet, so previous keeps only its small line; this
        // record takes current past the limit.
        PilotJournal.record("stream.stopped", "", 3);
        assertTrue(previous.length() < 1000);
        long full = current.length();
        // Now above 256 KiB, current becomes pilot.previous.jsonl before the write, replacing the
        // old previous, and a fresh current gets only the new line.
        PilotJournal.record("stream.stopped", "", 4);
        assertEquals(full, previous.length());
        assertEquals(line(4, "Stream beendet"), new String(Files.readAllBytes(current.toPath()), StandardCharsets.UTF_8));
        PilotJournal.init(folder.newFolder());
        PilotJournal.init(directory);
        // Previous is read before current, giving at=2 (the padding line is skipped), then 3 and
        // 4; at=1 went with the replaced file, so index 2, the oldest, is at=2.
        assertEquals(3, PilotJournal.recent(false).size());
        assertEquals(2, PilotJournal.recent(false).get(2).at);
        // A file above 300,000 bytes is not loaded at all.
        append(previous, "x".repeat(300_000) + "\n");
        PilotJournal.init(folder.newFolder());
        PilotJournal.init(directory);
        assertEquals(1, PilotJournal.recent(false).size());
    }
}
