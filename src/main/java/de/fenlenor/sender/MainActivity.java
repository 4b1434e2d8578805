/*
 * Builds the home screen in code and keeps it current. onStart creates a fresh HomeConnection
 * measurement and posts refresh, which calls render once a second and redraws an open update panel
 * until onStop removes it and finishes the measurement. render reads shared static state from
 * LinkService (the live screen sender and the gallery sync), the current measurement and the
 * settings preferences. The receiver, settings and update panels are built on demand as AppPanel
 * pages. Their actions write preferences or send commands to LinkService, then call reload or
 * render so the cards follow. Starting the live picture needs the screen-capture consent round
 * trip through onActivityResult.
 */
package de.fenlenor.sender;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import java.io.IOException;
import java.util.Locale;

/**
 * The app's start: the home screen with stream, connection, receiver and gallery state, and the
 * entries to the receiver, settings, quality, diagnostics and update panels.
 */
public final class MainActivity extends Activity {
    /**
     * CONSENT and STORAGE are request codes that onActivityResult and onRequestPermissionsResult
     * compare against, so they must stay distinct; WHITE and MUTED are ARGB colors for primary and
     * secondary text.
     */
    private static final int WHITE = 0xfffafafa, MUTED = 0xffb6b6b6, CONSENT = 11, STORAGE = 12;

    /**
     * Created while the activity is constructed on the main thread, so refresh and everything it
     * calls run on the UI thread.
     */
    private final Handler handler = new Handler();
    private SharedPreferences prefs;
    /**
     * Null until the first onStart; the render call inside home() during onCreate then shows no
     * WLAN and the ELW as unreachable.
     */
    private HomeConnection connection;
    private TextView stream, network, receiver, gallery;
    /**
     * The start/stop button inside the Livebild card; card() creates it, so it exists only once
     * home() has run.
     */
    private Button live;
    /** Redraws the open update panel; null while it is closed. */
    private Runnable updates;

    /** Redraws the home screen (and an open update panel) once a second while the activity is started. */
    private final Runnable refresh = new Runnable() {
        @Override public void run() {
            render();
            if (updates != null) updates.run();
            // Reschedules itself, so the loop runs until onStop's removeCallbacks, and each
            // onStart posts it again.
            handler.postDelayed(this, 1000);
        }
    };

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        Diagnostics.init(this);
        prefs = getSharedPreferences(LinkService.SETTINGS, MODE_PRIVATE);
        // Building the views already calls render once, so prefs must be set before this.
        setContentView(home());
        LinkService.ensureGallery(this);
        AppUpdates.check(this, false);
        // An intent carrying showUpdates opens the update panel at once, here on creation and in
        // onNewIntent when the activity already exists.
        if (getIntent().getBooleanExtra("showUpdates", false)) updates();
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent in step with the newest intent.
        setIntent(intent);
        if (intent.getBooleanExtra("showUpdates", false)) updates();
    }

    @Override protected void onStart() {
        super.onStart();
        // A thread runs only once, so every start gets a new measurement.
        connection = new HomeConnection(this);
        connection.start();
        handler.post(refresh);
    }

    @Override protected void onStop() {
        handler.removeCallbacks(refresh);
        // Ends the measurement that onStart made; the field keeps the finished object until the
        // next start replaces it.
        connection.finish();
        super.onStop();
    }

    @Override public void onBackPressed() {
        // Back closes the topmost AppPanel first; the activity handles it only when closeTop
        // reports that none was closed.
        if (!AppPanel.closeTop(this)) super.onBackPressed();
    }

    /**
     * Converts density-independent pixels to pixels with rounding: 14 dp at density 2.0 gives 28
     * px.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    private TextView text(String value, int size, int color, boolean bold) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(color);
        // Medium weight comes from the font family; the style stays NORMAL either way.
        view.setTypeface(Typeface.create(bold ? "sans-serif-medium" : "sans-serif", Typeface.NORMAL));
        return view;
    }

    private GradientDrawable shape(int color) {
        GradientDrawable view = new GradientDrawable();
        view.setColor(color);
        view.setCornerRadius(dp(6));
        return view;
    }

    private Button button(String label) {
        Button view = new Button(this);
        view.setText(label);
        view.setTextSize(14);
        view.setAllCaps(false);
        view.setTextColor(WHITE);
        // Both minimum heights are cleared so that the padding alone sets the button's height.
        view.setMinHeight(0);
        view.setMinimumHeight(0);
        view.setPadding(dp(14), dp(8), dp(14), dp(8));
        view.setBackground(shape(0xff303030));
        return view;
    }

    private LinearLayout column(LinearLayout parent) {
        LinearLayout view = new LinearLayout(this);
        view.setOrientation(LinearLayout.VERTICAL);
        // A null parent gives a detached column, used for panel roots and for the texts inside a
        // card.
        if (parent != null) parent.addView(view, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        return view;
    }

    private LinearLayout row(LinearLayout parent) {
        LinearLayout view = new LinearLayout(this);
        view.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        params.setMargins(0, dp(8), 0, 0);
        parent.addView(view, params);
        return view;
    }

    /** A state card: icon, title and a value text that render() keeps current. */
    private TextView card(LinearLayout parent, String icon, String title) {
        LinearLayout card = row(parent);
        card.setPadding(dp(14), dp(10), dp(14), dp(10));
        card.setBackground(shape(0xe6242424));
        View figure = new View(this);
        figure.setBackground(new HomeIcon(icon, WHITE, dp(28)));
        card.addView(figure, new LinearLayout.LayoutParams(dp(28), dp(28)));
        LinearLayout texts = column(null);
        texts.setPadding(dp(14), 0, 0, 0);
        // Width 0 with weight 1 lets the texts take all the space the icon and the optional button
        // leave.
        card.addView(texts, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        texts.addView(text(title, 12, MUTED, false));
        TextView value = text("", 16, WHITE, true);
        value.setContentDescription(title);
        texts.addView(value);
        // Only the Livebild card gets the start/stop button; home() attaches its listener right
        // after creating that card.
        if (title.equals("Livebild")) { live = button(""); card.addView(live); }
        return value;
    }

    private void entry(LinearLayout parent, String icon, String label, Runnable open) {
        Button view = button(label);
        view.setCompoundDrawablesWithIntrinsicBounds(null, new HomeIcon(icon, WHITE, dp(30)), null, null);
        view.setCompoundDrawablePadding(dp(6));
        view.setBackground(shape(0xe6242424));
        view.setOnClickListener(v -> open.run());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(84), 1);
        // Left margin only between tiles, so the first sits flush and the five equal-weight tiles
        // share the row evenly.
        params.setMargins(parent.getChildCount() > 0 ? dp(8) : 0, 0, 0, 0);
        parent.addView(view, params);
    }

    private View home() {
        LinearLayout page = column(null);
        page.setPadding(dp(22), dp(18), dp(22), dp(18));
        page.addView(text("Fenlenor", 26, WHITE, true));
        page.addView(text("Livebild und Galerie an das ELW · Version " + AppUpdates.version(this), 13, MUTED, false));
        stream = card(page, "server", "Livebild");
        live.setOnClickListener(v -> live());
        network = card(page, "wifi", "Verbindung");
        receiver = card(page, "receiver", "Aktiver Empfänger");
        gallery = card(page, "gallery", "Galerie-Sicherung");
        LinearLayout entries = row(page);
        ((LinearLayout.LayoutParams) entries.getLayoutParams()).setMargins(0, dp(16), 0, 0);
        entry(entries, "receiver", "Empfänger", this::receivers);
        entry(entries, "settings", "Einstellungen", this::settings);
        entry(entries, "quality", "Bildqualität", () -> QualityDialog.show(this));
        entry(entries, "diagnostics", "Diagnose", () -> PilotDiagnostics.show(this));
        entry(entries, "update", "Updates", this::updates);
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundResource(R.drawable.home_background);
        // Stretches the page to at least the viewport's height so the background covers the whole
        // screen.
        scroll.setFillViewport(true);
        scroll.addView(page);
        render();
        return scroll;
    }

    private void render() {
        ScreenSender screen = LinkService.screen;
        // Without a running ScreenSender the idle live status kept in LinkService is shown
        // instead.
        StreamState state = StreamState.of(screen != null, screen != null ? screen.status : LinkService.idleLive);
        stream.setText(state.label);
        stream.setTextColor(state.color);
        live.setText(screen != null ? "Livebild beenden" : "Livebild starten");
        // Read once into a local so every line below uses the same measurement even if onStart
        // replaces the field.
        HomeConnection measured = connection;
        StringBuilder lines = new StringBuilder(measured == null || !measured.wifi ? "Kein WLAN" : "WLAN verbunden");
        lines.append(measured != null && measured.local ? " · ELW erreichbar" : " · ELW nicht erreichbar");
        // Each relay adds a line of name and state; a negative ping means no measured time and
        // drops the ms part, while 42 gives " · 42 ms".
        if (measured != null) for (HomeConnection.Relay relay : measured.relays)
            lines.append("\n").append(relay.name).append(": ").append(relay.state).append(relay.ping >= 0 ? " · " + relay.ping + " ms" : "");
        network.setText(lines);
        // The receiver counts as paired when the stored lanKey passes SenderLink.validCode; an
        // absent key is read as empty.
        boolean paired = SenderLink.validCode(prefs.getString("lanKey", ""));
        receiver.setText(paired ? prefs.getString("peerName", "ELW") : "Kein ELW gekoppelt");
        GallerySync sync = LinkService.gallery;
        // Progress is in tenths of a percent, so 735 shows as 73,5 % with the German decimal
        // comma. Without a sync the reasons are checked in order: switched off, no storage access,
        // then paired or not.
        gallery.setText(sync != null ? String.format(Locale.GERMANY, "%s · %.1f %%", sync.status, sync.progress().value / 10f)
                : !LinkService.galleryEnabled(this) ? "Ausgeschaltet"
                : !LinkService.hasGalleryPermission(this) ? "Kein Speicherzugriff"
                : paired ? "Sicherung startet" : "Startet nach der Kopplung mit einem ELW");
    }

    private void live() {
        // The same button toggles: with a live sender running, a click only sends STOP_LIVE.
        if (LinkService.screen != null) {
            startService(new Intent(this, LinkService.class).setAction(LinkService.STOP_LIVE));
            return;
        }
        MediaProjectionManager projection = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
        // The user's answer comes back in onActivityResult under the CONSENT request code.
        startActivityForResult(projection.createScreenCaptureIntent(), CONSENT);
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        if (request != CONSENT) return;
        if (result == RESULT_OK && data != null) {
            // Passes the result code and the consent data to LinkService as extras of a foreground
            // service start.
            startForegroundService(new Intent(this, LinkService.class).setAction(LinkService.START_LIVE)
                    .putExtra(LinkService.RESULT, result).putExtra(LinkService.CONSENT, data));
        } else {
            // A cancelled or empty consent is only logged, and nothing starts.
            Diagnostics.log("stream.start_cancelled", "Die Bildschirmfreigabe wurde nicht bestätigt.");
        }
    }

    /** Tells LinkService and the home measurement that the active receiver changed. */
    private void reload() {
        startService(new Intent(this, LinkService.class).setAction(LinkService.RELOAD_CONNECTION));
        // Measures again at once instead of waiting, then render shows what is known now.
        connection.refreshNow();
        render();
    }

    private void receivers() {
        LinearLayout page = column(null);
        page.addView(text("Empfänger", 24, WHITE, true));
        page.addView(text("Neuen ELW koppeln: im ELW „Gerät koppeln“ öffnen und den Code eingeben.", 13, MUTED, false));
        PairingCodeInput code = new PairingCodeInput(this);
        row(page).addView(code, new LinearLayout.LayoutParams(dp(260), dp(52)));
        EditText name = new EditText(this);
        name.setHint("Name (optional)");
        name.setContentDescription("Name des neuen Empfängers");
        name.setTextColor(WHITE);
        name.setHintTextColor(MUTED);
        LinearLayout actions = row(page);
        actions.addView(name, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        Button pair = button("Koppeln");
        actions.addView(pair);
        TextView message = text("", 13, MUTED, false);
        page.addView(message);
        page.addView(text("Gekoppelte Empfänger", 17, WHITE, true));
        LinearLayout list = column(page);
        // A one-element array lets the lambda refer to itself, so click handlers can rebuild the
        // list after a change.
        Runnable[] fill = new Runnable[1];
        fill[0] = () -> {
            list.removeAllViews();
            String active = prefs.getString("lanKey", "");
            for (PairedReceivers.Peer peer : PairedReceivers.list(prefs)) {
                LinearLayout item = row(list);
                EditText title = new EditText(this);
                title.setText(peer.name);
                title.setTextColor(WHITE);
                title.setContentDescription("Name von " + peer.name);
                item.addView(title, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
                // The active receiver is the peer whose key equals the stored lanKey.
                item.addView(text(peer.key.equals(active) ? "aktiv" : "", 13, 0xff72dfa2, true));
                String[] labels = {"Aktivieren", "Umbenennen", "Entfernen"};
                for (int index = 0; index < 3; index++) {
                    // The active peer gets no Aktivieren button, only rename and remove.
                    if (index == 0 && peer.key.equals(active)) continue;
                    int action = index;
                    Button button = button(labels[index]);
                    button.setContentDescription(labels[index] + ": " + peer.name);
                    button.setOnClickListener(v -> {
                        try {
                            // Rename reads the name field at click time. An
                            // IllegalArgumentException shows its message and skips both reload and
                            // the rebuild.
                            if (action == 0) PairedReceivers.activate(prefs, peer.key);
                            else if (action == 1) PairedReceivers.rename(prefs, peer.key, title.getText().toString());
                            else PairedReceivers.remove(prefs, peer.key);
                            message.setText("");
                        } catch (IllegalArgumentException problem) {
                            message.setText(problem.getMessage());
                            return;
                        }
                        // After a successful change LinkService reloads and the list is rebuilt,
                        // so the aktiv label moves with the active key.
                        reload();
                        fill[0].run();
                    });
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
                    params.setMargins(dp(8), 0, 0, 0);
                    item.addView(button, params);
                }
            }
            // An empty list gets a placeholder text instead.
            if (list.getChildCount() == 0) list.addView(text("Noch kein ELW gekoppelt.", 13, MUTED, false));
        };
        fill[0].run();
        pair.setOnClickListener(v -> {
            String digits = code.getText().toString(), label = name.getText().toString();
            // Only the digit count is checked here; anything but four characters is refused before
            // any network call.
            if (digits.length() != 4) { message.setText("Bitte den vierstelligen Code eingeben."); return; }
            // Disabled while pairing runs to block a second attempt; both outcomes enable it again
            // on the UI thread.
            pair.setEnabled(false);
            message.setText("Kopplung läuft …");
            new Thread(() -> {
                String key = null, problem = null;
                // Runs off the UI thread. A failure leaves key null and keeps the exception's
                // message for display.
                try { key = PairingClient.pair(digits); }
                catch (IOException failed) { problem = failed.getMessage(); }
                // Effectively final copies so that the UI-thread lambda can capture them.
                String credential = key, error = problem;
                runOnUiThread(() -> {
                    pair.setEnabled(true);
                    // A null credential means pairing failed: the message is shown and nothing is
                    // stored.
                    if (credential == null) { message.setText(error); return; }
                    // Stores the new peer first, so the success message can read its peerName.
                    PairedReceivers.pair(prefs, credential, label);
                    message.setText("Gekoppelt mit " + prefs.getString("peerName", "ELW"));
                    code.setText("");
                    name.setText("");
                    reload();
                    fill[0].run();
                });
            }, "Fenlenor Kopplung").start();
        });
        new AppPanel(this, page).show();
    }

    private void settings() {
        LinearLayout page = column(null);
        page.addView(text("Einstellungen", 24, WHITE, true));
        Switch internet = toggle(page, "Internet-Relay verwenden, wenn kein ELW-WLAN erreichbar ist", prefs.getBoolean("internetEnabled", true));
        internet.setOnCheckedChangeListener((view, on) -> {
            // Stores the flag, tells LinkService to apply the settings, and re-runs the home
            // measurement.
            prefs.edit().putBoolean("internetEnabled", on).apply();
            startService(new Intent(this, LinkService.class).setAction(LinkService.APPLY_SETTINGS));
            connection.refreshNow();
        });
        Switch backup = toggle(page, "Galerie automatisch im ELW sichern", LinkService.galleryEnabled(this));
        backup.setOnCheckedChangeListener((view, on) -> {
            prefs.edit().putBoolean("galleryEnabled", on).apply();
            // Turning the backup on without storage access asks for it; the answer arrives in
            // onRequestPermissionsResult under STORAGE.
            if (on && !LinkService.hasGalleryPermission(this)) requestPermissions(new String[] {"android.permission.READ_EXTERNAL_STORAGE"}, STORAGE);
            // Switched off, any command makes a running sync end.
            if (!on && LinkService.gallery != null) startService(new Intent(this, LinkService.class));
            // Runs in both directions; render then updates the gallery card's reason text.
            LinkService.ensureGallery(this);
            render();
        });
        new AppPanel(this, page).show();
    }

    private Switch toggle(LinearLayout page, String label, boolean on) {
        Switch view = new Switch(this);
        view.setText(label);
        view.setTextSize(15);
        view.setTextColor(WHITE);
        view.setChecked(on);
        view.setPadding(0, dp(12), 0, dp(12));
        page.addView(view, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        return view;
    }

    @Override public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
        // Any answer, granted or refused, re-checks the gallery and redraws; the results array is
        // not read.
        if (request == STORAGE) { LinkService.ensureGallery(this); render(); }
    }

    private void updates() {
        LinearLayout page = column(null);
        page.addView(text("App-Updates", 24, WHITE, true));
        page.addView(text("Installiert: Version " + AppUpdates.version(this), 13, MUTED, false));
        TextView status = text("", 16, WHITE, true), details = text("", 13, MUTED, false);
        status.setContentDescription("Update-Status");
        page.addView(status);
        page.addView(details);
        LinearLayout actions = row(page);
        String[] labels = {"Jetzt prüfen", "Herunterladen", "Installieren", "Später erinnern"};
        for (int index = 0; index < 4; index++) {
            int action = index;
            Button button = button(labels[index]);
            button.setOnClickListener(v -> {
                // Index 2 falls through to the last branch and installs; an IOException's message
                // becomes the shown status. Each click then redraws the panel at once.
                if (action == 0) AppUpdates.check(this, true);
                else if (action == 1) AppUpdates.download(this, true);
                else if (action == 3) AppUpdates.remindLater(this);
                else try { AppUpdates.install(this); } catch (IOException problem) { AppUpdates.status = problem.getMessage(); }
                updates.run();
            });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
            params.setMargins(0, 0, dp(8), 0);
            actions.addView(button, params);
        }
        AppPanel panel = new AppPanel(this, page);
        updates = () -> {
            status.setText(AppUpdates.status);
            // Bytes become MB by dividing by 1e6, so 52 400 000 gives 52,4 MB. The download
            // progress is in tenths of a percent and is integer-divided: 735 shows as 73 %.
            details.setText(!AppUpdates.available(this) ? ""
                    : String.format(Locale.GERMANY, "Verfügbar: Version %s · %.1f MB%s", AppUpdates.availableName(this),
                    AppUpdates.availableBytes(this) / 1e6, AppUpdates.downloading ? " · Download " + AppUpdates.downloadProgress / 10 + " %" : ""));
        };
        // Clearing updates on dismiss stops refresh from redrawing a closed panel.
        panel.setOnDismissListener(() -> updates = null);
        updates.run();
        panel.show();
    }
}
