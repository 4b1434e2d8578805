/*
 * Runs the live picture end to end under shadows for network, encoder and projection. The pilot
 * starts from MainActivity, consent is given through Host, and the stream reaches an ElwStub over
 * a socket or by POST. Setup pairs with code "4711" and turns off gallery sync. Teardown ends any
 * stream still running through its notification, then destroys the activity and closes the stub.
 * Progress is read from the static LinkService.screen, the stub's packet counts and the
 * oldest-first titles of PilotJournal.
 */
package de.fenlenor.sender;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.fenlenor.stubs.ElwStub;
import de.fenlenor.stubs.EncoderShadow;
import de.fenlenor.stubs.Host;
import de.fenlenor.stubs.NetworkShadow;
import de.fenlenor.stubs.ProjectionShadow;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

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

/** The live picture as a pilot runs it: home screen, consent, LinkService, ScreenSender, VideoTransport, ELW stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { NetworkShadow.class, EncoderShadow.class, ProjectionShadow.class })
public class LiveStreamTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private Context app;
    private ElwStub elw;
    private ActivityController<MainActivity> home;

    @Before public void paired() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Host.device(app);
        elw = new ElwStub("4711", folder.getRoot()).start();
        SharedPreferences settings = app.getSharedPreferences(LinkService.SETTINGS, Context.MODE_PRIVATE);
        // Gallery sync is off, so these tests exercise only the live picture.
        settings.edit().putBoolean("galleryEnabled", false).commit();
        PairedReceivers.pair(settings, PairingClient.pair("4711"), "");
    }

    @After public void end() throws Exception {
        // Ends a stream still running so LinkService.screen is null for the next test.
        if (LinkService.screen != null) stopFromNotification();
        if (home != null) home.pause().stop().destroy();
        elw.close();
    }

    /** Polls while the Android clock follows real time and the main looper runs. */
    private static void await(BooleanSupplier condition) {
        // Each round runs 20 ms of main-looper work and then sleeps 20 ms of real time, so work
        // posted to the main thread keeps running while the stream threads progress.
        for (long deadline = System.currentTimeMillis() + 20_000; !condition.getAsBoolean(); ) {
            assertTrue("Zeitüberschreitung", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /** The home screen's button with this text. */
    private View button(View view, String text) {
        // Searches depth first and returns the first TextView, in child order, whose text equals
        // the given text.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            View found = button(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** "Livebild starten" on the home screen, then the pilot agrees to the screen capture. */
    private void start() {
        // setup() takes the activity through create, start and resume.
        home = Robolectric.buildActivity(MainActivity.class).setup();
        button(home.get().getWindow().getDecorView(), "Livebild starten").performClick();
        assertNotNull(Host.consent(home.get()));
        Host.services(app);
        // Once consent is given and services have run, LinkService.screen must hold the running
        // stream.
        assertNotNull(LinkService.screen);
    }

    /** The notification's action "Livebild beenden". */
    private void stopFromNotification() throws Exception {
        // The stream's notification has id 14, and its first action ends the stream.
        Notification shown = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(14);
        assertEquals("Livebild beenden", shown.actions[0].title.toString());
        shown.actions[0].actionIntent.send();
        Host.services(app);
        await(() -> LinkService.screen == null);
        Host.services(app);
    }

    private static List<String> journal() {
        List<String> titles = new ArrayList<>();
        // Inserting each title at index 0 reverses recent(false), so the newest title ends up
        // last.
        for (PilotJournal.Entry entry : PilotJournal.recent(false)) titles.add(0, entry.title);
        return titles;
    }

    @Test public void socketCarriesTheStreamUntilStop() throws Exception {
        start();
        // The second argument to packets() selects socket (true) or POST (false) traffic; the ELW
        // must receive at least 10 packets over the socket.
        await(() -> elw.packets("elw", true) >= 10);
        await(() -> LinkService.screen.snapshot().confirmed);
        assertEquals("ELW-WLAN", LinkService.screen.snapshot().route);
        assertTrue(LinkService.screen.snapshot().heartbeat);
        stopFromNotification();
        assertEquals("Aus", LinkService.idleLive);
        await(() -> journal().contains("Stream beendet"));
        List<String> titles = journal();
        // lastIndexOf picks the latest start, since older journal entries may come before it.
        int started = titles.lastIndexOf("Stream gestartet");
        assertEquals(List.of("Stream gestartet", "Videobild vorbereitet", "Verbindung hergestellt", "Stream beendet"),
                titles.subList(started, titles.size()));
        // A socket stream sends nothing by POST.
        assertEquals(0, elw.packets("elw", false));
    }

    @Test public void postWhenNoSocketIsOffered() throws Exception {
        // With no socket offered, the stream falls back to POST and has no heartbeat.
        elw.offerSocket(false);
        start();
        await(() -> elw.packets("elw", false) >= 10);
        assertFalse(LinkService.screen.snapshot().heartbeat);
        assertEquals(0, elw.packets("elw", true));
        // "Livebild beenden" on the home screen ends it as well.
        await(() -> button(home.get().getWindow().getDecorView(), "Livebild beenden") != null);
        button(home.get().getWindow().getDecorView(), "Livebild beenden").performClick();
        Host.services(app);
        await(() -> LinkService.screen == null);
        Host.services(app);
        await(() -> journal().contains("Stream beendet"));
        // The newest entry's detail shows that the pilot ended the stream.
        assertEquals("Vom Piloten beendet.", PilotJournal.recent(false).get(0).detail);
    }

    @Test public void relayTakesOverWhenTheElwGoesAway() throws Exception {
        // The relay's profile asks for another resolution, so the encoder restarts when the route changes.
        Field instance = StreamSettings.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // Only the internet profile gets resolution 720. That makes the relay route differ from
        // the WLAN profile.
        StreamSettings.get(app).save(new JSONObject().put("internet.resolution", 720));
        start();
        await(() -> elw.packets("elw", true) >= 5);
        elw.stopElw();
        // A second "Videobild vorbereitet" shows the encoder was restarted after the route
        // changed.
        await(() -> journal().stream().filter("Videobild vorbereitet"::equals).count() == 2);
        // Records the relay count after the restart, so the next wait requires five fresh relay
        // packets.
        int restarted = elw.packets("relay", true);
        await(() -> elw.packets("relay", true) >= restarted + 5);
        assertEquals("Internet-Relay", LinkService.screen.snapshot().route);
        await(() -> journal().contains("Übertragungsweg gewechselt"));
    }
}
