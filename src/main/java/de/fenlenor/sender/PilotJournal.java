/*
 * Keeps a bounded, persistent event journal for the pilot view: event codes are turned into titled
 * entries with a severity level, appended as one JSON object per line to a file in a chosen
 * directory, and mirrored in an in-memory deque of at most 200 entries. init must run first; until
 * then record drops everything. When the current file grows too large it is rotated into a single
 * previous file, and init reads both back in chronological order. Every change bumps a revision
 * counter so readers can poll cheaply and fetch recent entries only when it moved. All state is
 * static and guarded by the class lock.
 */
package de.fenlenor.sender;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

final class PilotJournal {
    /**
     * Immutable journal entry; level 0 is a normal event, and recent treats level 1 and above as a
     * problem.
     */
    static final class Entry {
        final long at;
        final String title;
        final String detail;
        final int level;

        Entry(long at, String title, String detail, int level) {
            this.at = at;
            this.title = title;
            this.detail = detail;
            this.level = level;
        }

        /**
         * Writes the four fields under the same keys that load reads back, so a written line
         * round-trips into an equal Entry.
         */
        JSONObject json() throws Exception {
            return new JSONObject().put("at", at).put("title", title)
                .put("detail", detail).put("level", level);
        }
    }

    private static final String CURRENT = "pilot.jsonl";
    private static final String PREVIOUS = "pilot.previous.jsonl";
    /**
     * MAX_ENTRIES bounds the in-memory deque, MAX_FILE_BYTES is the size above which the current
     * file is rotated before the next append, and MAX_VISIBLE caps one recent() result.
     */
    private static final int MAX_ENTRIES = 200;
    private static final int MAX_FILE_BYTES = 256 * 1024;
    private static final int MAX_VISIBLE = 100;
    /**
     * Oldest entry at the head and newest at the tail; remember trims from the head.
     */
    private static final ArrayDeque<Entry> entries = new ArrayDeque<>();
    private static File directory;
    /**
     * Incremented after init and after each successful record, so a caller holding an older value
     * knows the list changed.
     */
    private static long revision;

    static synchronized void init(File next) {
        // File.equals compares paths, so repeating init with the same directory returns without
        // reloading and without duplicating entries.
        if (directory != null && directory.equals(next)) return;
        directory = next;
        entries.clear();
        // Previous is read before current so the deque stays chronological; if both together hold
        // more than 200 valid lines, the oldest ones from the previous file are trimmed away.
        load(new File(directory, PREVIOUS));
        load(new File(directory, CURRENT));
        revision++;
    }

    private static void load(File file) {
        // A missing file or one over 300,000 bytes is skipped entirely rather than read partly.
        // The current file can exceed MAX_FILE_BYTES by its last line, because rotation is only
        // checked before an append.
        if (!file.isFile() || file.length() > 300_000L) return;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                new FileInputStream(file), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Each line is parsed on its own, so a malformed line, such as a truncated last
                // write or a line missing a field, is skipped without losing the lines around it.
                try {
                    JSONObject object = new JSONObject(line);
                    remember(new Entry(object.getLong("at"),
                        object.getString("title"), object.getString("detail"),
                        object.getInt("level")));
                } catch (Exception ignored) {}
            }
        } catch (IOException ignored) {}
    }

    /**
     * Not synchronized itself; it is reached only from init (through load) and record, which both
     * hold the class lock.
     */
    private static void remember(Entry entry) {
        entries.addLast(entry);
        while (entries.size() > MAX_ENTRIES) entries.removeFirst();
    }

    static synchronized long revision() {
        return revision;
    }

    /**
     * Walks from newest to oldest, so the list is newest first; with problemsOnly only entries of
     * level 1 or higher count, and the walk stops once 100 entries have been collected.
     */
    static synchronized List<Entry> recent(boolean problemsOnly) {
        List<Entry> result = new ArrayList<>();
        for (Iterator<Entry> iterator = entries.descendingIterator(); iterator.hasNext();) {
            Entry entry = iterator.next();
            if (!problemsOnly || entry.level >= 1) result.add(entry);
            if (result.size() == MAX_VISIBLE) break;
        }
        return result;
    }

    /**
     * Unknown codes, for which describe returns null, and calls made before init are ignored. The
     * line is written to disk before the entry is added to memory, so a failed write leaves both
     * unchanged and the revision as it was.
     */
    static synchronized void record(String event, String detail, long at) {
        Entry entry = describe(event, detail, at);
        if (entry == null || directory == null) return;
        try {
            File current = new File(directory, CURRENT);
            // File.length() is 0 for a file that does not exist yet, so the first record creates
            // the file without rotating. On rotation the old previous file is deleted and current
            // is renamed over it; the results of delete and renameTo are not checked, so if the
            // rename fails appending simply continues on the oversized current file.
            if (current.length() > MAX_FILE_BYTES) {
                File previous = new File(directory, PREVIOUS);
                previous.delete();
                current.renameTo(previous);
            }
            // Opened in append mode, so each record adds exactly one UTF-8 line in the format load
            // expects.
            try (FileOutputStream output = new FileOutputStream(current, true)) {
                output.write((entry.json().toString() + "\n")
                    .getBytes(StandardCharsets.UTF_8));
            }
            remember(entry);
            revision++;
        } catch (Exception ignored) {
        }
    }

    /**
     * Pure mapping from an event code to a German title, detail text and level, returning null for
     * any unlisted code; it touches no shared state and so needs no lock. code must be non-null,
     * because a switch on a null string throws.
     */
    static Entry describe(String code, String detail, long at) {
        switch (code) {
            case "stream.started":
                return new Entry(at, "Stream gestartet", detail, 0);
            case "stream.connected":
                return new Entry(at, "Verbindung hergestellt", detail, 0);
            case "stream.route_changed":
                return new Entry(at, "Übertragungsweg gewechselt", detail, 0);
            case "stream.recovered":
                return new Entry(at, "Verbindung wiederhergestellt", detail, 0);
            case "stream.network_switch":
                return new Entry(at, "Netzwerkwechsel erkannt", detail, 1);
            case "stream.reconnecting":
                return new Entry(at, "Verbindung unterbrochen", detail, 1);
            case "stream.waiting":
                return new Entry(at, "Kein Empfänger erreichbar", detail, 1);
            case "stream.stopped":
                return new Entry(at, "Stream beendet", detail, 0);
            case "stream.interrupted":
                return new Entry(at, "Vorheriger Stream unterbrochen", detail, 2);
            case "stream.start_cancelled":
                return new Entry(at, "Start abgebrochen", detail, 0);
            case "stream.failed":
                return new Entry(at, "Streamstart fehlgeschlagen", detail, 2);
            case "stream.congested":
                return new Entry(at, "Übertragung staut sich", detail, 1);
            case "encoder.configured": {
                // The first WIDTHxHEIGHT with 2 to 5 digits on each side and a bitrate=N value in
                // bits per second are pulled out of detail, which must be non-null here. Example:
                // "1920x1080 bitrate=3000000" becomes "1920 × 1080 Pixel · Ziel 3,0 Mbit/s", with
                // a German decimal comma; without a size the text starts from "Encoder bereit".
                Matcher size = Pattern.compile("(\\d{2,5})x(\\d{2,5})").matcher(detail);
                Matcher rate = Pattern.compile("bitrate=(\\d+)").matcher(detail);
                String text = size.find() ? size.group(1) + " × " + size.group(2) + " Pixel" : "Encoder bereit";
                if (rate.find()) {
                    text += " · Ziel " + String.format(Locale.GERMANY, "%.1f Mbit/s",
                        Double.parseDouble(rate.group(1)) / 1_000_000d);
                }
                return new Entry(at, "Videobild vorbereitet", text, 0);
            }
            // For this code and encoder.failed the incoming detail is dropped and a fixed
            // explanatory text is stored instead.
            case "encoder.profile_fallback":
                return new Entry(at, "Auflösung angepasst",
                    "Der Bildschirm-Encoder unterstützt die gewünschte Einstellung nicht. " +
                        "Die tatsächlich verwendete Auflösung folgt im Verlauf.", 1);
            case "encoder.failed":
                return new Entry(at, "Bildschirmaufnahme fehlgeschlagen",
                    "Das Bildschirmbild konnte nicht verarbeitet werden. Bildschirmfreigabe " +
                        "und Übertragung neu starten. Technische Details sind im Rohprotokoll gespeichert.", 2);
            case "capture.state": {
                // Only the exact detail "paused" counts as paused (level 1); any other value, null
                // included, records the resumed state at level 0.
                boolean paused = "paused".equals(detail);
                return new Entry(at, paused ? "Übertragung pausiert" : "Übertragung fortgesetzt",
                    paused ? "Bildschirm ausgeschaltet oder Fernbedienung gesperrt. Bildschirm " +
                        "einschalten und Gerät entsperren." : "Die Bildschirmaufnahme läuft wieder an.",
                    paused ? 1 : 0);
            }
            default:
                return null;
        }
    }
}
