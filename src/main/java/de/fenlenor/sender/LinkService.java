/*
 * Runs the foreground service that owns screen streaming and automatic gallery backup; both share
 * one SenderLink that connection() creates on demand. Each start command follows the same order.
 * It first tears down gallery sync when sync is no longer allowed or a reload is asked for, then
 * handles the action, then starts gallery sync if allowed, and finally either stops itself or
 * refreshes the notification. Changes to the default network, Wi-Fi networks and the media store
 * are forwarded to the link and the gallery. captureEnded clears the static screen field when a
 * capture stops and decides whether the service keeps running.
 */
package de.fenlenor.sender;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.MediaStore;

public final class LinkService extends Service {
    static final String START_LIVE = "startLive", STOP_LIVE = "stopLive", APPLY_SETTINGS = "applySettings",
            RELOAD_CONNECTION = "reloadConnection", RESULT = "result",
            CONSENT = "consent", SETTINGS = "verbindung";
    /**
     * screen and gallery are non-null only while streaming or syncing, and ensureGallery tests
     * gallery without a service instance. idleLive keeps the last stream outcome and is reset to
     * "Aus" on a start and on a normal end.
     */
    static volatile ScreenSender screen; static volatile GallerySync gallery; static String idleLive = "Aus";
    /**
     * stopRequested lets captureEnded tell a stop from the notification action apart from a
     * failure or an outside end. destroyed makes captureEnded return early once onDestroy has run.
     */
    private SenderLink link; private ConnectivityManager.NetworkCallback networkCallback, wifiCallback; private ContentObserver galleryObserver; private boolean destroyed, stopRequested;

    private void networkUpdated() { if (link != null) link.networkChanged(); if (gallery != null) gallery.requestSync(); }

    @Override public void onCreate() {
        // The default-network callback catches switches of the active network. The separate Wi-Fi
        // request also reports Wi-Fi networks that are not the default, along with their link
        // property changes.
        super.onCreate(); Diagnostics.init(this); networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override public void onAvailable(Network network) { networkUpdated(); }
            @Override public void onLost(Network network) { networkUpdated(); }
        };
        wifiCallback = new ConnectivityManager.NetworkCallback() {
            @Override public void onAvailable(Network network) { networkUpdated(); }
            @Override public void onLost(Network network) { networkUpdated(); }
            @Override public void onLinkPropertiesChanged(Network network, LinkProperties properties) { networkUpdated(); }
        };
        ConnectivityManager manager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        manager.registerDefaultNetworkCallback(networkCallback);
        manager.registerNetworkCallback(new NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build(), wifiCallback);
    }
    @Override public IBinder onBind(Intent intent) { return null; }

    static boolean hasGalleryPermission(Context context) { return context.checkSelfPermission("android.permission.READ_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED; }
    static boolean galleryEnabled(Context context) { return context.getSharedPreferences(SETTINGS, MODE_PRIVATE).getBoolean("galleryEnabled", true); }

    /**
     * Sync needs three things: the user setting, which is on by default, read permission, and a
     * valid pairing key. The check runs again on every command.
     */
    private static boolean canSync(Context context) {
        return galleryEnabled(context) && hasGalleryPermission(context)
                && SenderLink.validCode(context.getSharedPreferences(SETTINGS, MODE_PRIVATE).getString("lanKey", ""));
    }

    static void ensureGallery(Context context) {
        // Starting the service with no action is enough, because onStartCommand builds the gallery
        // sync whenever canSync holds.
        if (gallery == null && canSync(context)) context.startService(new Intent(context, LinkService.class));
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent == null ? null : intent.getAction();
        if (action != null) Diagnostics.log("service.command", action);
        // A reload drops the running sync so the code below rebuilds it with a fresh link. Its
        // observer is unregistered with it so no stale change notice requests a sync.
        if (!canSync(this) || RELOAD_CONNECTION.equals(action)) { if (gallery != null) { gallery.stopSync(); gallery = null; if (galleryObserver != null) { getContentResolver().unregisterContentObserver(galleryObserver); galleryObserver = null; } } }
        // The link is kept while streaming because the screen sender holds it. Otherwise it is
        // dropped, and connection() builds a new one on next use.
        if (RELOAD_CONNECTION.equals(action) && screen == null) { link = null; Diagnostics.attach(null); }
        if (APPLY_SETTINGS.equals(action) && link != null) link.policyChanged();
        // stopRequested is set before stopSending so captureEnded reports the end as the pilot's
        // own.
        if (STOP_LIVE.equals(action) && screen != null) { stopRequested = true; screen.stopSending(); }
        if (START_LIVE.equals(action) && screen == null) {
            try {
                SenderLink link = connection();
                MediaProjectionManager projection = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
                Intent permission = intent.getParcelableExtra(CONSENT); if (permission == null) throw new IllegalStateException();
                // The service enters the foreground before getMediaProjection is called, which
                // recent Android versions require for screen capture.
                showNotification();
                MediaProjection media = projection.getMediaProjection(intent.getIntExtra(RESULT, 0), permission);
                if (media == null) throw new IllegalStateException();
                screen = new ScreenSender(this, media, link, this::captureEnded);
                stopRequested = false; StreamTrace.start(); idleLive = "Aus"; screen.start();
            } catch (RuntimeException problem) {
                idleLive = "Bildschirmfreigabe konnte nicht gestartet werden";
                Diagnostics.log("stream.failed", "Die Bildschirmfreigabe konnte nicht geöffnet werden. Freigabe erneut bestätigen.");
            }
        }
        if (gallery == null && canSync(this)) {
            // The gallery shares the stream's link and learns through the supplier whether a
            // stream is live.
            gallery = new GallerySync(this, connection(), () -> screen != null); gallery.start();
            galleryObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
                @Override public void onChange(boolean selfChange) { if (gallery != null) gallery.requestSync(); }
            };
            // Passing true also covers descendant URIs, so a change to any single image or video
            // requests a sync.
            getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, galleryObserver);
            getContentResolver().registerContentObserver(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true, galleryObserver);
        }
        if (gallery != null) gallery.requestSync();
        if (screen == null && gallery == null) stopSelf(); else showNotification();
        new Handler(Looper.getMainLooper()).postDelayed(() -> AppUpdates.check(getApplicationContext(), false), 3000);
        // The service is sticky only while gallery sync runs. A system restart delivers a null
        // intent, which skips every action and goes straight to the gallery steps.
        return gallery == null ? START_NOT_STICKY : START_STICKY;
    }

    private SenderLink connection() { if (link == null) link = new SenderLink(getSharedPreferences(SETTINGS, MODE_PRIVATE), getApplicationContext()); return link; }
    /**
     * The call is ignored after onDestroy or when it repeats. A status containing "konnte" counts
     * as a failure and stays as idleLive; a normal end resets idleLive to "Aus".
     */
    private void captureEnded() {
        if (destroyed || screen == null) return;
        idleLive = screen.status.contains("konnte") ? screen.status : "Aus";
        StreamTrace.stop(stopRequested ? "Vom Piloten beendet." : screen.status.contains("konnte") ? "Nach einem Fehler der Bildschirmaufnahme beendet." : "Die Bildschirmfreigabe wurde beendet.");
        screen = null; if (gallery != null) gallery.requestSync(); AppUpdates.check(getApplicationContext(), false); if (gallery == null) stopSelf(); else showNotification();
    }

    private void showNotification() {
        // The different request codes 1 and 2 keep the open and stop PendingIntents from replacing
        // each other.
        PendingIntent open = PendingIntent.getActivity(this, 1, new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        String text = screen != null ? "Bildschirmfreigabe aktiv" : gallery != null ? "Automatische Galerie-Sicherung" : "Fenlenor startet";
        Notification.Builder builder = new Notification.Builder(this).setSmallIcon(R.drawable.ic_status).setContentTitle("Fenlenor").setContentText(text).setContentIntent(open).setOngoing(true).setVisibility(Notification.VISIBILITY_PRIVATE);
        if (screen != null) {
            PendingIntent stop = PendingIntent.getService(this, 2, new Intent(this, LinkService.class).setAction(STOP_LIVE), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            builder.addAction(new Notification.Action.Builder(R.drawable.ic_status, "Livebild beenden", stop).build());
        }
        // Because the id is fixed, every call updates the same notification instead of posting a
        // new one.
        startForeground(14, builder.build());
    }

    @Override public void onDestroy() {
        if (screen != null) StreamTrace.stop("Der Android-Übertragungsdienst wurde beendet.");
        // destroyed is set before stopSending, so a captureEnded callback that follows returns
        // early instead of calling stopSelf or posting a notification.
        destroyed = true; if (networkCallback != null) ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).unregisterNetworkCallback(networkCallback);
        if (wifiCallback != null) ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).unregisterNetworkCallback(wifiCallback);
        if (galleryObserver != null) getContentResolver().unregisterContentObserver(galleryObserver);
        if (screen != null) screen.stopSending(); if (gallery != null) gallery.stopSync(); screen = null; gallery = null; stopForeground(true); super.onDestroy();
    }
}
