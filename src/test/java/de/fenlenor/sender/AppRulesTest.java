/*
 * Checks app-wide rules that live in static state: StreamSettings refuses invalid quality saves as
 * a whole and bounds its outbox, AppUpdates decides when a staged update is ready and when a
 * reminder fires, and Diagnostics redacts secrets and reports a stream marker left from a previous
 * process. Tests reset private static fields through set(), so each test starts from a fresh
 * singleton or cleared flags. The "verbindung" preferences are shared by the test and the code
 * under test, which reads keys such as updateVersion, lanKey and pairedRelay from them.
 * Diagnostics output is written asynchronously, so logged() polls for a probe before it reads the
 * journal.
 */
package de.fenlenor.sender;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.SharedPreferences;

import java.io.File;
import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppRulesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("verbindung", 0);

    /**
     * Writes a static field, private ones included, by reflection; the null receiver means it only
     * works on static fields.
     */
    private static void set(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * Covers five refused inputs: an empty object, a framerate of 3000, a WLAN bitrate of 999, an
     * internet bitrate of 8001, and a valid WLAN bitrate of 3000 paired with an internet
     * resolution of 480. Each must throw and leave both the snapshot and the outbox unchanged. The
     * last case shows a refused save applies none of its keys, not even the valid one.
     */
    @Test public void qualitySaveTakesUpTo4ValidKeysAndChangesNothingOnFailure() throws Exception {
        // Unpaired, the settings' thread only waits.
        set(StreamSettings.class, "instance", null);
        StreamSettings settings = StreamSettings.get(app);
        SharedPreferences stored = app.getSharedPreferences("bildqualitaet", 0);
        // The snapshot text serves as the baseline that every refused save must leave untouched.
        String before = settings.snapshot().toString();
        for (JSONObject refused : new JSONObject[] { new JSONObject(), new JSONObject().put("wlan.framerate", 3000),
                new JSONObject().put("wlan.bitrateKbps", 999), new JSONObject().put("internet.bitrateKbps", 8001),
                new JSONObject().put("wlan.bitrateKbps", 3000).put("internet.resolution", 480) }) {
            assertThrows(IllegalArgumentException.class, () -> settings.save(refused));
            assertEquals(before, settings.snapshot().toString());
            assertFalse(stored.contains("outbox"));
        }
        // All four keys are accepted together; profile(false) reports the internet bitrate in
        // bit/s, so 1000 kbps becomes 1_000_000.
        settings.save(new JSONObject().put("wlan.bitrateKbps", 8000).put("wlan.resolution", 720)
                .put("internet.bitrateKbps", 1000).put("internet.resolution", 360));
        assertEquals(1_000_000, settings.profile(false).bitrate);
        // The outbox is a JSON array whose entries carry a 32-hex-digit mutationId and the changed
        // keys.
        assertTrue(stored.getString("outbox", "").matches("\\[\\{\"mutationId\":\"[0-9a-f]{32}\",\"changes\":\\{.*"));
        // The first save plus 127 more make 128 queued entries; the 129th save throws
        // IllegalStateException and leaves the stored outbox byte for byte as it was.
        for (int i = 1; i < 128; i++) settings.save(new JSONObject().put("wlan.bitrateKbps", 2000));
        String full = stored.getString("outbox", "");
        assertThrows(IllegalStateException.class, () -> settings.save(new JSONObject().put("wlan.bitrateKbps", 1000)));
        assertEquals(full, stored.getString("outbox", ""));
        // The refused 1000 kbps save did not reach the profile, so the WLAN bitrate stays at the
        // last accepted 2000 kbps.
        assertEquals(2_000_000, settings.profile(true).bitrate);
        // A restart reads the stored profiles back, the chosen resolutions with them.
        set(StreamSettings.class, "instance", null);
        // A new instance reads the resolutions from the "bildqualitaet" preferences; the instance
        // is cleared again afterwards so later tests do not inherit this one.
        assertEquals(720, StreamSettings.get(app).profile(true).resolution);
        assertEquals(360, StreamSettings.get(app).profile(false).resolution);
        set(StreamSettings.class, "instance", null);
    }

    /**
     * With updateVersion 2, ready() is false until the staged file exists. updateVersion 1 then
     * counts as not newer than the installed build. With 2 against an advertised versionCode 3,
     * the staged build is older than advertised and refused. Raising it to 3 is accepted.
     */
    @Test public void stagedUpdateReadyOnlyIfNewerThanInstalledAndNotOlderThanAdvertised() throws Exception {
        prefs.edit().putInt("updateVersion", 2).commit();
        assertFalse(AppUpdates.ready(app));
        // mkdirs() returns false when the directory already exists, so this assertion expects a
        // fresh files directory.
        assertTrue(AppUpdates.staged(app).getParentFile().mkdirs() && AppUpdates.staged(app).createNewFile());
        assertTrue(AppUpdates.ready(app));
        prefs.edit().putInt("updateVersion", 1).commit();
        assertFalse(AppUpdates.ready(app));
        prefs.edit().putInt("updateVersion", 2).putString("availableUpdate", "{\"versionCode\":3}").commit();
        assertFalse(AppUpdates.ready(app));
        prefs.edit().putInt("updateVersion", 3).commit();
        assertTrue(AppUpdates.ready(app));
    }

    @Test public void updateCheckStopsEarlyAndDueReminderFiresOnceOnlyWithAnUpdate() throws Exception {
        set(AppUpdates.class, "checking", false);
        // Clears the download flag and the running stream so neither is carried over from earlier
        // tests.
        AppUpdates.downloading = false;
        LinkService.screen = null;
        long now = System.currentTimeMillis();
        // With the reminder a minute ahead, check(app, false) stops at the pending reminder.
        // check(app, true) goes past it and stops because nothing is paired, and neither call
        // moves remindAt.
        prefs.edit().putLong("updateRemindAt", now + 60_000).commit();
        AppUpdates.check(app, false);
        assertEquals("Erinnerung in einer Woche vorgemerkt", AppUpdates.status);
        AppUpdates.check(app, true);
        assertEquals("Nach der Kopplung werden Updates automatisch geprüft", AppUpdates.status);
        assertEquals(now + 60_000, AppUpdates.remindAt(app));
        NotificationManager notices = app.getSystemService(NotificationManager.class);
        // When the reminder is due but no update is known, remindIfDue clears remindAt to 0 and
        // posts no notification 81.
        prefs.edit().putLong("updateRemindAt", now).commit();
        AppUpdates.remindIfDue(app);
        assertEquals(0, AppUpdates.remindAt(app));
        assertNull(shadowOf(notices).getNotification(81));
        // With a known update and a due reminder, check(app, false) posts notification 81 and
        // still ends at the pairing status. After the notice is cancelled, a second remindIfDue
        // posts none, so the reminder fires only once.
        prefs.edit().putLong("updateRemindAt", now).putString("availableUpdate", "{\"versionCode\":2,\"versionName\":\"1.1.0\"}").commit();
        AppUpdates.check(app, false);
        assertNotNull(shadowOf(notices).getNotification(81));
        assertEquals("Nach der Kopplung werden Updates automatisch geprüft", AppUpdates.status);
        notices.cancel(81);
        AppUpdates.remindIfDue(app);
        assertNull(shadowOf(notices).getNotification(81));
    }

    /**
     * A counter that makes every probe text unique, so an older probe already in the log cannot
     * end the wait early.
     */
    private static int probes;

    /** Logs an event, then a probe; returns the event's journal detail once the writer has filed the probe. */
    private String logged(String event, String detail) throws InterruptedException {
        // The trailing "#" keeps "Probe 1#" from matching inside "Probe 12#".
        String probe = "Probe " + ++probes + "#";
        Diagnostics.log(event, detail);
        Diagnostics.log("stream.failed", probe);
        // Waits up to 500 rounds of 20 ms, about 10 s.
        for (int round = 0; !Diagnostics.read(app).contains(probe); round++) {
            assertTrue("Zeit abgelaufen", round < 500);
            Thread.sleep(20);
        }
        // recent(false) lists the newest entry first, so index 0 is the probe and index 1 is the
        // event logged just before it.
        return PilotJournal.recent(false).get(1).detail;
    }

    @Test public void logRedactsTokensAndKeysThenCutsAt1500() throws Exception {
        String lan = "L".repeat(43), failed = "stream.failed";
        prefs.edit().putString("lanKey", lan).commit();
        // Attaches no upload endpoint; init reads the keys to redact from the preferences.
        Diagnostics.attach(null);
        Diagnostics.init(app);
        // The bearer token is replaced and the header word is written as "Bearer", and the
        // 43-character lanKey is replaced as well.
        assertEquals("Authorization: Bearer [entfernt] lan=[entfernt] ok", logged(failed, "Authorization: bearer abc.def lan=" + lan + " ok"));
        // Redaction runs before the cut: 1480 + 10 + 100 = 1590 characters are cut to 1500, which
        // keeps 10 "y". Cutting first would have kept part of the key.
        assertEquals("x".repeat(1480) + "[entfernt]" + "y".repeat(10), logged(failed, "x".repeat(1480) + lan + "y".repeat(100)));
        prefs.edit().putString("pairedRelay", "R".repeat(32)).commit();
        // The relay code is only redacted once init has run again after pairedRelay was stored.
        Diagnostics.init(app);
        assertEquals("relay=[entfernt]", logged(failed, "relay=" + "R".repeat(32)));
        assertFalse(Diagnostics.read(app).contains(lan));
    }

    /**
     * stream.started creates the marker file and stream.stopped deletes it. A start without a stop
     * leaves the marker for the next process.
     */
    @Test public void streamMarkerLeftAtProcessStartIsReportedOnce() throws Exception {
        Diagnostics.attach(null);
        Diagnostics.init(app);
        File marker = new File(app.getFilesDir(), "diagnose/stream.active");
        logged("stream.started", "");
        assertTrue(marker.isFile());
        logged("stream.stopped", "");
        assertFalse(marker.isFile());
        logged("stream.started", "");
        // A process start (no directory yet) reports the marker; later inits don't.
        set(Diagnostics.class, "directory", null);
        // With no directory yet, init behaves like a process start. It finds the marker, journals
        // "Vorheriger Stream unterbrochen" and deletes the file. In recent(true) that entry sits
        // just before the event and probe written by logged().
        Diagnostics.init(app);
        logged("stream.failed", "");
        assertFalse(marker.isFile());
        assertEquals("Vorheriger Stream unterbrochen", PilotJournal.recent(true).get(2).title);
        assertTrue(marker.createNewFile());
        // Once the directory is set, init ignores a marker. The entry at index 2 is then only the
        // previous probe, and the file stays.
        Diagnostics.init(app);
        logged("stream.failed", "");
        assertEquals("Streamstart fehlgeschlagen", PilotJournal.recent(true).get(2).title);
        assertTrue(marker.isFile());
    }
}
