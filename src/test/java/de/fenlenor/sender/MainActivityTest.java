/*
 * Drives MainActivity through its own views, as a pilot would. Views are found by content
 * description first and by text second, searching from the top page down. Each click is followed
 * by Host.idle(), and started() reads the service actions the activity requested. Before each
 * test, LinkService and AppUpdates statics are reset. paired() runs the real pairing panel against
 * an ElwStub and can also publish an update. The tests cover home status, back navigation,
 * cancelled consent, receiver management, pairing, relay and gallery switches, quality sync,
 * update download and install, and the reminder notification.
 */
package de.fenlenor.sender;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import de.fenlenor.stubs.ElwStub;
import de.fenlenor.stubs.Host;
import de.fenlenor.stubs.NetworkShadow;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Random;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The home screen and its panels, used through MainActivity's own views as a pilot would. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = NetworkShadow.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("verbindung", 0);
    @Rule public final TemporaryFolder folder = new TemporaryFolder();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private ElwStub elw;

    @Before public void device() {
        // Static state is reset before each test so the screen starts from a known state.
        LinkService.screen = null;
        LinkService.gallery = null;
        LinkService.idleLive = "Aus";
        AppUpdates.status = "";
        Host.device(app);
    }

    @After public void close() {
        // controller stays null in tests that never open the screen.
        if (controller != null) controller.pause().stop().destroy();
        Host.services(app);
        // Stops a gallery sync still running.
        if (LinkService.gallery != null) LinkService.gallery.stopSync();
        if (elw != null) elw.close();
    }

    private void open() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /** The first view, from the top page down, described as label, else showing it as text; or null. */
    private View view(String label) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Later children of the content view sit on top, so they are searched first. A full pass
        // by content description comes before any pass by text, so a described view on a lower
        // page beats a text match on the top page.
        for (int pass = 0; pass < 2; pass++) for (int index = content.getChildCount() - 1; index >= 0; index--) {
            View found = view(content.getChildAt(index), label, pass == 0);
            if (found != null) return found;
        }
        return null;
    }

    private static View view(View view, String label, boolean described) {
        // A view without a description compares as the text "null".
        if (described ? label.contentEquals(String.valueOf(view.getContentDescription()))
                : view instanceof TextView && label.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
            View found = view(((ViewGroup) view).getChildAt(index), label, described);
            if (found != null) return found;
        }
        return null;
    }

    private void click(String label) {
        View target = view(label);
        assertNotNull(label, target);
        target.performClick();
        Host.idle();
    }

    /**
     * Unlike click(), a missing label shows up here as a NullPointerException rather than an
     * assertion naming the label.
     */
    private String shown(String label) { return ((TextView) view(label)).getText().toString(); }

    private void type(String label, String text) { ((TextView) view(label)).setText(text); }

    /** The action of the last service start the app asked for since the previous call. */
    private String started() {
        Intent next, last = null;
        while ((next = shadowOf(app).getNextStartedService()) != null) last = next;
        return last == null ? null : last.getAction();
    }

    /** Polls for up to 20 s while the main looper's clock moves on. */
    private void until(Callable<Boolean> condition) throws Exception {
        // 400 rounds of 50 ms sleep give about 20 s of real time. Each round also advances the
        // main looper by 250 ms, so up to 100 s of Android time passes.
        for (int round = 0; !condition.call(); round++) {
            assertTrue("timed out; update status: " + AppUpdates.status, round < 400);
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        }
    }

    /** Opens the home screen paired by code with a running ELW stand-in that offers an update when apk is given. */
    private void paired(byte[] apk) throws Exception {
        elw = new ElwStub("4711", folder.newFolder()).start();
        if (apk != null) {
            File release = folder.newFile();
            Files.write(release.toPath(), apk);
            elw.release(release, 2, "1.1.0");
            Host.update(app, 2, "1.1.0");
        }
        open();
        click("Empfänger");
        type("Vierstelliger Kopplungscode", "4711");
        click("Koppeln");
        // With no name typed, the new receiver is shown as "ELW 1".
        until(() -> view("Gekoppelt mit ELW 1") != null);
        // Back closes the receiver panel and returns to the home page.
        activity.onBackPressed();
    }

    private void updateAvailable(byte[] apk) throws Exception {
        paired(apk);
        click("Updates");
        click("Jetzt prüfen");
        until(() -> shown("Update-Status").equals("Version 1.1.0 verfügbar"));
    }

    /**
     * Builds a 40-character pairing key from one letter, so each receiver's key is easy to tell
     * apart.
     */
    private static String key(char letter) { return String.valueOf(letter).repeat(40); }

    @Test public void homeShowsStateAndBackClosesTopPanel() throws Exception {
        open();
        // Unpaired, the home page reports the WLAN as connected but the ELW as unreachable, the
        // stream as off, and gallery backup as waiting for pairing.
        until(() -> shown("Verbindung").equals("WLAN verbunden · ELW nicht erreichbar"));
        assertEquals("Stream aus", shown("Livebild"));
        assertEquals("Kein ELW gekoppelt", shown("Aktiver Empfänger"));
        assertEquals("Startet nach der Kopplung mit einem ELW", shown("Galerie-Sicherung"));
        // The linked resources carry the ids of R.java, and the manifest names the launcher icon.
        for (int id : new int[] {R.drawable.home_background, R.drawable.ic_link, R.drawable.ic_status})
            assertNotNull(activity.getDrawable(id));
        assertEquals(R.drawable.ic_link, activity.getApplicationInfo().icon);
        click("Diagnose");
        click("Messwerte");
        // The first back closes only the top panel, the measurements; the diagnosis history below
        // stays open. The second back closes the diagnosis panel. Only the third back finishes the
        // activity.
        activity.onBackPressed();
        assertNull(view("Was die Messwerte zeigen"));
        assertNotNull(view("Verlauf · neueste zuerst"));
        activity.onBackPressed();
        assertNull(view("Verlauf · neueste zuerst"));
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test public void cancelledConsentShowsInDiagnosticsJournal() {
        open();
        click("Livebild starten");
        Intent consent = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Cancelled consent starts no service and leaves two entries in the diagnosis journal.
        shadowOf(activity).receiveResult(consent, Activity.RESULT_CANCELED, null);
        assertNull(started());
        click("Diagnose");
        assertNotNull(view("Start abgebrochen"));
        assertNotNull(view("Die Bildschirmfreigabe wurde nicht bestätigt."));
    }

    @Test public void switchesRenamesAndRemovesReceivers() {
        PairedReceivers.pair(prefs, key('n'), "ELW Nord");
        PairedReceivers.pair(prefs, key('s'), "ELW Süd");
        open();
        click("Empfänger");
        // Drains earlier service starts, so the following checks see only those caused by the
        // clicks.
        started();
        click("Aktivieren: ELW Nord");
        // Activating a receiver writes its key to lanKey and asks the service to reload the
        // connection.
        assertEquals(key('n'), prefs.getString("lanKey", ""));
        assertEquals("ELW Nord", shown("Aktiver Empfänger"));
        assertEquals(LinkService.RELOAD_CONNECTION, started());
        type("Name von ELW Nord", "ELW Mitte");
        click("Umbenennen: ELW Nord");
        assertEquals("ELW Mitte", shown("Aktiver Empfänger"));
        assertEquals(LinkService.RELOAD_CONNECTION, started());
        // A blank name is refused with the length hint, and no reload is requested.
        type("Name von ELW Mitte", " ");
        click("Umbenennen: ELW Mitte");
        assertNotNull(view("Bitte einen Namen mit höchstens 48 Zeichen eingeben"));
        assertNull(started());
        click("Entfernen: ELW Süd");
        assertNull(view("Name von ELW Süd"));
        assertEquals(LinkService.RELOAD_CONNECTION, started());
        // Removing the last receiver empties the list and resets the home status.
        click("Entfernen: ELW Mitte");
        assertNotNull(view("Noch kein ELW gekoppelt."));
        assertEquals("Kein ELW gekoppelt", shown("Aktiver Empfänger"));
        assertTrue(PairedReceivers.list(prefs).isEmpty());
    }

    @Test public void pairsByCodeAndRefusesAWrongOne() throws Exception {
        elw = new ElwStub("4711", folder.newFolder()).start();
        open();
        click("Empfänger");
        // A wrong code shows an error and leaves the stub unpaired.
        type("Vierstelliger Kopplungscode", "1234");
        click("Koppeln");
        until(() -> view("Der Code stimmt nicht.") != null);
        assertFalse(elw.paired());
        type("Vierstelliger Kopplungscode", "4711");
        type("Name des neuen Empfängers", "ELW Nord");
        click("Koppeln");
        until(() -> view("Gekoppelt mit ELW Nord") != null);
        assertTrue(elw.paired());
        assertEquals(LinkService.RELOAD_CONNECTION, started());
        activity.onBackPressed();
        assertEquals("ELW Nord", shown("Aktiver Empfänger"));
        // Once paired, the connection line reports the ELW as reachable and the relay with a
        // latency in ms.
        until(() -> shown("Verbindung").matches("WLAN verbunden · ELW erreichbar\nFenlenor Relay: Relay erreichbar · \\d+ ms"));
    }

    @Test public void relayAndGallerySwitchesTakeEffect() throws Exception {
        Host.gallery();
        paired(null);
        // Services are run on every round so the gallery sync progresses until three items are
        // archived.
        until(() -> { Host.services(app); return shown("Galerie-Sicherung").startsWith("3 im ELW-Archiv"); });
        assertEquals(3, elw.archive().list().length);
        until(() -> shown("Verbindung").contains("Fenlenor Relay: Relay erreichbar"));
        click("Einstellungen");
        // Turning the relay off asks the service to apply settings, and the status then reports
        // internet as disabled.
        click("Internet-Relay verwenden, wenn kein ELW-WLAN erreichbar ist");
        assertEquals(LinkService.APPLY_SETTINGS, started());
        until(() -> shown("Verbindung").endsWith("Fenlenor Relay: Internet deaktiviert"));
        // Turning the gallery off removes the running sync.
        click("Galerie automatisch im ELW sichern");
        Host.services(app);
        assertNull(LinkService.gallery);
        until(() -> shown("Galerie-Sicherung").equals("Ausgeschaltet"));
        shadowOf(app).denyPermissions("android.permission.READ_EXTERNAL_STORAGE");
        // With storage access denied, turning the gallery on requests the permission and shows
        // that access is missing.
        click("Galerie automatisch im ELW sichern");
        assertEquals("android.permission.READ_EXTERNAL_STORAGE", shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals("Kein Speicherzugriff", shown("Galerie-Sicherung"));
        shadowOf(app).grantPermissions("android.permission.READ_EXTERNAL_STORAGE");
        // Result code 0 is PackageManager.PERMISSION_GRANTED, so the sync starts once services
        // run.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[] {"android.permission.READ_EXTERNAL_STORAGE"}, new int[] {0});
        Host.services(app);
        assertNotNull(LinkService.gallery);
    }

    @Test public void qualityChangeReachesElw() throws Exception {
        // The settings keep one instance per process; this test's application needs its own.
        Field instance = StreamSettings.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Clearing the per-process instance makes StreamSettings build settings for this test's
        // application.
        instance.set(null, null);
        paired(null);
        click("Bildqualität");
        ((SeekBar) view("WLAN Bildqualität, Stufe 4 von 5, Sehr klar")).setProgress(4);
        click("Speichern");
        until(() -> new JSONObject(elw.settings()).getJSONObject("wlan").getInt("bitrateKbps") == 8000);
        until(() -> view("Einstellungen abgeglichen") != null);
    }

    @Test public void updateCheckedDownloadedAndInstalledThroughProvider() throws Exception {
        byte[] apk = new byte[300_000];
        // A fixed seed makes the 300,000 bytes repeatable. They are shown as 0,3 MB, and the
        // installer must receive exactly these bytes.
        new Random(5).nextBytes(apk);
        updateAvailable(apk);
        assertNotNull(view("Verfügbar: Version 1.1.0 · 0,3 MB"));
        click("Herunterladen");
        until(() -> shown("Update-Status").startsWith("Heruntergeladen"));
        click("Installieren");
        assertArrayEquals(apk, Host.installer(activity));
        try {
            app.getContentResolver().openInputStream(Uri.parse("content://de.fenlenor.sender.updates/apk/" + "0".repeat(32)));
            fail("old token served");
        } catch (FileNotFoundException expected) {
        }
    }

    @Test public void reminderNotificationReopensUpdatePanel() throws Exception {
        updateAvailable(new byte[1000]);
        // Asking to be reminded later sets no alarm yet.
        click("Später erinnern");
        activity.onBackPressed();
        assertEquals(0, Host.alarms(app));
        // A week later (the clock can't move): the reminder time comes due and its alarm is set again.
        prefs.edit().putLong("updateRemindAt", System.currentTimeMillis() - 1000).apply();
        // With the reminder time in the past, scheduling sets one alarm and posts notification 81.
        AppUpdates.scheduleReminder(app);
        assertEquals(1, Host.alarms(app));
        Notification notice = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(81);
        // Delivers the notification's saved intent to the running activity. The activity then
        // reopens the update panel, which shows the available version.
        controller.newIntent(shadowOf(notice.contentIntent).getSavedIntent());
        assertEquals("Version 1.1.0 verfügbar", shown("Update-Status"));
    }
}
