/*
 * Runs the app's network jobs against an ElwStub with pairing code "4711", started in a fresh
 * temporary folder before each test and closed after it. pair() first stores the pairing result,
 * the same way the pairing panel does, and then discovers the ELW locally. Tests then check the
 * relay fallback, quality sync, update checks and diagnostics upload. Since the app finishes this
 * work on its own threads, results are awaited by polling the stub or static status fields.
 */
package de.fenlenor.sender;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.SharedPreferences;

import de.fenlenor.stubs.ElwStub;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

/** The app's jobs against the stand-in ELW and relay (stubs/ElwStub). */
@RunWith(RobolectricTestRunner.class)
public class ElwTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = context.getSharedPreferences("verbindung", 0);
    private ElwStub elw;

    @Before public void start() throws IOException {
        // start() returns the stub itself, so it can be chained here.
        elw = new ElwStub("4711", folder.newFolder()).start();
    }

    @After public void stop() {
        // Runs after every test, including failed ones, so the stub is always closed.
        elw.close();
    }

    /** Pairs as the pairing panel does and finds the ELW, which provisions the relay. */
    private Endpoint pair() throws IOException {
        // The empty string is the name given to the receiver.
        PairedReceivers.pair(prefs, PairingClient.pair("4711"), "");
        return new SenderLink(prefs).findLocal();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls every 50 ms against a 20 s wall-clock deadline.
        long deadline = System.currentTimeMillis() + 20_000;
        while (!done.getAsBoolean()) {
            assertTrue("Zeit abgelaufen", System.currentTimeMillis() < deadline);
            Thread.sleep(50);
        }
    }

    private static void set(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * After the ELW stops, local discovery returns null. The relay learned during pairing still
     * answers, so internet() stays reachable.
     */
    @Test public void findsElwLearnsRelayAndFallsBackToIt() throws Exception {
        assertNotNull(pair());
        assertTrue(SenderLink.validCode(prefs.getString("pairedRelay", "")));
        // The first entry in the relay directory points at the stub's relay on loopback.
        assertEquals("https://127.0.0.1:" + elw.relayPort(), RelayDirectory.get(prefs).get(0).url);
        elw.stopElw();
        SenderLink link = new SenderLink(prefs);
        assertNull(link.findLocal());
        assertTrue(link.internet().reachable());
    }

    @Test public void syncsQualityWithTheReceiver() throws Exception {
        pair();
        set(StreamSettings.class, "instance", null);
        // The instance was cleared just before, so this save goes through settings built for this
        // test's context.
        StreamSettings.get(context).save(new JSONObject().put("wlan.bitrateKbps", 8000));
        await(() -> elw.settings().contains("\"bitrateKbps\":8000"));
        await(() -> StreamSettings.get(context).status.equals("Einstellungen abgeglichen"));
        // 8000 kbps is reported in bit/s, as 8_000_000.
        assertEquals(8_000_000, StreamSettings.get(context).profile(true).bitrate);
    }

    /** A user's update check; a call while one still runs is ignored, so it is repeated until one starts. */
    private void check(String expected) throws InterruptedException {
        String before = AppUpdates.status;
        // Repeats check() until the status moves away from its previous value. This relies on a
        // new check changing the status, which is why the update test clears the status first.
        await(() -> {
            AppUpdates.check(context, true);
            return !AppUpdates.status.equals(before);
        });
        await(() -> AppUpdates.status.equals(expected));
    }

    @Test public void findsAnUpdateOnceOneIsPublished() throws Exception {
        pair();
        AppUpdates.status = "";
        check("Version 1.0.0 ist aktuell");
        File apk = folder.newFile("fenlenor.apk");
        // A four-byte file, so availableBytes must report 4.
        Files.write(apk.toPath(), new byte[] {'P', 'K', 3, 4});
        // Publishes versionCode 2 under the name "1.1.0" on the stub.
        elw.release(apk, 2, "1.1.0");
        check("Version 1.1.0 verfügbar");
        assertTrue(AppUpdates.available(context));
        assertEquals(4, AppUpdates.availableBytes(context));
    }

    @Test public void uploadsDiagnostics() throws Exception {
        set(Diagnostics.class, "sent", 0L);
        // Uploads go to the locally found endpoint; the sent field was reset to 0 just before.
        Diagnostics.attach(pair());
        Diagnostics.init(context);
        // Each round logs the probe again and moves the Robolectric clock on by 1.5 s, until the
        // stub's events contain the line.
        await(() -> {
            Diagnostics.log("test.probe", "Probe");
            ShadowSystemClock.advanceBy(Duration.ofMillis(1500));
            return elw.events().contains("test.probe: Probe");
        });
    }
}
