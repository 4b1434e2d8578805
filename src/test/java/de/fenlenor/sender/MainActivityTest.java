package de.fenlenor.sender;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.fenlenor.stubs.Host;
import de.fenlenor.stubs.NetworkShadow;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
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
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before public void device() {
        LinkService.screen = null;
        LinkService.gallery = null;
        LinkService.idleLive = "Aus";
        Host.device(app);
    }

    @After public void close() {
        if (controller != null) controller.pause().stop().destroy();
        Host.services(app);
    }

    private void open() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /** The first view, from the top page down, described as label, else showing it as text; or null. */
    private View view(String label) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        for (int pass = 0; pass < 2; pass++) for (int index = content.getChildCount() - 1; index >= 0; index--) {
            View found = view(content.getChildAt(index), label, pass == 0);
            if (found != null) return found;
        }
        return null;
    }

    private static View view(View view, String label, boolean described) {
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
        assertTrue(label, target.performClick());
        Host.idle();
    }

    private String shown(String label) { return ((TextView) view(label)).getText().toString(); }

    private void type(String label, String text) { ((TextView) view(label)).setText(text); }

    /** The action of the last service start the app asked for since the previous call. */
    private String started() {
        Intent next, last = null;
        while ((next = shadowOf(app).getNextStartedService()) != null) last = next;
        return last == null ? null : last.getAction();
    }

    /** Polls for up to 20 s while the main looper's clock moves on. */
    private void until(BooleanSupplier condition) throws InterruptedException {
        for (int round = 0; !condition.getAsBoolean(); round++) {
            assertTrue("timed out on " + shown("Verbindung"), round < 400);
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        }
    }

    private static String key(char letter) { return String.valueOf(letter).repeat(40); }

    @Test public void homeShowsStateAndBackClosesTopPanel() throws Exception {
        open();
        until(() -> shown("Verbindung").equals("WLAN verbunden · ELW nicht erreichbar"));
        assertEquals("Stream aus", shown("Livebild"));
        assertEquals("Kein ELW gekoppelt", shown("Aktiver Empfänger"));
        assertEquals("Startet nach der Kopplung mit einem ELW", shown("Galerie-Sicherung"));
        click("Diagnose");
        click("Messwerte");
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
        started();
        click("Aktivieren: ELW Nord");
        assertEquals(key('n'), prefs.getString("lanKey", ""));
        assertEquals("ELW Nord", shown("Aktiver Empfänger"));
        assertEquals(LinkService.RELOAD_CONNECTION, started());
        type("Name von ELW Nord", "ELW Mitte");
        click("Umbenennen: ELW Nord");
        assertEquals("ELW Mitte", shown("Aktiver Empfänger"));
        assertEquals(LinkService.RELOAD_CONNECTION, started());
        type("Name von ELW Mitte", " ");
        click("Umbenennen: ELW Mitte");
        assertNotNull(view("Bitte einen Namen mit höchstens 48 Zeichen eingeben"));
        assertNull(started());
        click("Entfernen: ELW Süd");
        assertNull(view("Name von ELW Süd"));
        assertEquals(LinkService.RELOAD_CONNECTION, started());
        click("Entfernen: ELW Mitte");
        assertNotNull(view("Noch kein ELW gekoppelt."));
        assertEquals("Kein ELW gekoppelt", shown("Aktiver Empfänger"));
        assertTrue(PairedReceivers.list(prefs).isEmpty());
    }
}
