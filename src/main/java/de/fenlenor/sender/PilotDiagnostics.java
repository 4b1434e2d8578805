/*
 * Builds a live diagnostics panel for the sender: three cards for transport route, acknowledgement
 * time and Wi-Fi signal, a one-line status assessment, and a history list that can show all events
 * or only problems. open() builds the view tree once, keeps the widgets that change in fields,
 * shows it in an AppPanel, renders once and then starts a one-second refresh loop. render() reads
 * LinkService, WifiSignal, PilotStatus, shared preferences and PilotJournal on each tick, and
 * rebuilds the history only when the journal revision changes or a filter button resets it. Two
 * header buttons open separate panels: one with fixed explanatory text and one with the technical
 * log.
 */
package de.fenlenor.sender;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

final class PilotDiagnostics {
    /**
     * ARGB colours for headings and values (WHITE) and for labels and details (MUTED); render()
     * also swaps them to mark which filter button is active.
     */
    private static final int WHITE = 0xfffafafa;
    private static final int MUTED = 0xffb6b6b6;

    private final Activity activity;
    /**
     * True when the screen height is below 440 dp; most sizes, paddings and card heights pick a
     * smaller value in that case.
     */
    private final boolean compact;
    /**
     * Bound to the looper of the thread that constructs this object, which is the thread the
     * refresh runnable later runs on.
     */
    private final Handler handler = new Handler();
    private LinearLayout events;
    private TextView assessment;
    private TextView routeValue;
    private TextView routeDetail;
    private TextView responseValue;
    private TextView responseDetail;
    private TextView signalValue;
    private TextView signalDetail;
    private SignalBars bars;
    private Button allButton;
    private Button problemButton;
    /**
     * Current history filter: true lists only what PilotJournal.recent(true) returns.
     */
    private boolean problems;
    /**
     * Journal revision last drawn; it starts at -1 and the filter buttons set it back to -1, so
     * render() rebuilds whenever the journal reports any other revision.
     */
    private long revision = -1;
    private AppPanel panel;

    /**
     * Self-rescheduling one-second tick. It stops for good once the panel is null or no longer
     * showing; while the panel window is merely not visible it skips drawing but keeps polling, so
     * updates resume when the window is visible again.
     */
    private final Runnable refresh = new Runnable() {
        @Override public void run() {
            if (panel == null || !panel.isShowing()) return;
            if (panel.getWindowVisibility() == View.VISIBLE) render();
            handler.postDelayed(this, 1000);
        }
    };

    /**
     * heightPixels divided by density gives the height in dp: for example, 1080 px at density 3 is
     * 360 dp, below 440, so compact is true.
     */
    private PilotDiagnostics(Activity activity) {
        this.activity = activity;
        compact = activity.getResources().getDisplayMetrics().heightPixels
                / activity.getResources().getDisplayMetrics().density < 440f;
    }

    /**
     * Each call creates a new instance with its own panel and timer; instances share only the
     * static sources that render() reads.
     */
    static void show(Activity activity) { new PilotDiagnostics(activity).open(); }

    /**
     * Converts dp to pixels, rounding to the nearest pixel: 5 dp at density 2.75 is 13.75, so the
     * result is 14 px.
     */
    private int dp(int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    private LinearLayout column() {
        LinearLayout view = new LinearLayout(activity);
        view.setOrientation(LinearLayout.VERTICAL);
        return view;
    }

    private LinearLayout row() {
        LinearLayout view = new LinearLayout(activity);
        view.setGravity(Gravity.CENTER_VERTICAL);
        return view;
    }

    /**
     * Both variants use Typeface.NORMAL; bold text comes only from choosing the medium sans-serif
     * family. Font padding is turned off, so text height follows the glyph metrics alone.
     */
    private TextView text(String value, int size, int color, boolean bold) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(color);
        view.setIncludeFontPadding(false);
        view.setTypeface(Typeface.create(bold ? "sans-serif-medium" : "sans-serif",
                Typeface.NORMAL));
        return view;
    }

    private GradientDrawable shape(int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(5));
        return drawable;
    }

    /**
     * Clears both pairs of minimum sizes, the TextView ones and the View ones, so the 30 to 32 dp
     * heights that callers give in layout params are not raised by default button minimums.
     */
    private Button button(String label) {
        Button view = new Button(activity);
        view.setText(label);
        view.setTextSize(12);
        view.setAllCaps(false);
        view.setTextColor(WHITE);
        view.setMinHeight(0);
        view.setMinimumHeight(0);
        view.setMinWidth(0);
        view.setMinimumWidth(0);
        view.setPadding(dp(10), 0, dp(10), 0);
        view.setBackground(shape(0xff303030));
        return view;
    }

    /**
     * Diagnostics.init(activity) runs first, before the technical button can call
     * Diagnostics.read.
     */
    private void open() {
        Diagnostics.init(activity);
        LinearLayout root = column();

        LinearLayout top = row();
        top.addView(text("Diagnose", compact ? 23 : 28, WHITE, true),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        Button explain = button("Messwerte");
        explain.setContentDescription("Diagnose-Messwerte erkl\u00e4ren");
        top.addView(explain, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, dp(32)));
        explain.setOnClickListener(view -> explain());
        Button technical = button("Technik");
        technical.setContentDescription("Technisches Diagnoseprotokoll \u00f6ffnen");
        LinearLayout.LayoutParams technicalParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, dp(32));
        technicalParams.setMargins(dp(8), 0, 0, 0);
        top.addView(technical, technicalParams);
        technical.setOnClickListener(view -> technical());
        root.addView(top, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(34)));

        LinearLayout cards = row();
        // The card row is 76 dp high in compact mode and 96 dp otherwise; the three cards split
        // its width equally through weight 1 each.
        LinearLayout.LayoutParams cardsParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(compact ? 76 : 96));
        cardsParams.setMargins(0, dp(10), 0, 0);
        root.addView(cards, cardsParams);

        LinearLayout route = card(cards, "\u00dcbertragungsweg", 0);
        routeValue = value(route);
        routeValue.setContentDescription("Diagnose \u00dcbertragungsweg");
        routeDetail = detail(route);

        LinearLayout response = card(cards, "Empfangsbest\u00e4tigung", 1);
        responseValue = value(response);
        responseValue.setContentDescription("Diagnose Antwortzeit");
        responseDetail = detail(response);

        LinearLayout wifi = card(cards, "WLAN-Signal", 2);
        // Unlike the other two cards, the signal card gets a row: the dBm text takes the remaining
        // width and the 30 by 20 dp bar graphic sits at its right.
        LinearLayout signal = row();
        signalValue = text("\u2014", compact ? 18 : 23, WHITE, true);
        signalValue.setContentDescription("Diagnose WLAN-Signal");
        signal.addView(signalValue, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        bars = new SignalBars();
        signal.addView(bars, new LinearLayout.LayoutParams(dp(30), dp(20)));
        LinearLayout.LayoutParams signalParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);
        signalParams.setMargins(0, dp(5), 0, 0);
        wifi.addView(signal, signalParams);
        signalDetail = detail(wifi);

        // The assessment is capped at two lines and ellipsized, inside a fixed 43 or 51 dp height.
        assessment = text("", compact ? 11 : 13, MUTED, false);
        assessment.setMaxLines(2);
        assessment.setEllipsize(TextUtils.TruncateAt.END);
        assessment.setPadding(0, dp(8), 0, dp(8));
        assessment.setContentDescription("Diagnose Einsch\u00e4tzung");
        root.addView(assessment, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(compact ? 43 : 51)));

        LinearLayout filters = row();
        filters.addView(text("Verlauf \u00b7 neueste zuerst", compact ? 11 : 13, MUTED, true),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        allButton = button("Alle");
        allButton.setContentDescription("Alle Stream-Ereignisse anzeigen");
        problemButton = button("Probleme");
        problemButton.setContentDescription("Nur Verbindungsprobleme anzeigen");
        filters.addView(allButton, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, dp(30)));
        LinearLayout.LayoutParams problemParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, dp(30));
        problemParams.setMargins(dp(6), 0, 0, 0);
        filters.addView(problemButton, problemParams);
        root.addView(filters, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(35)));
        // Resetting revision makes render() rebuild the list with the new filter; the button
        // restyling happens only in that branch, so without the reset the highlight would not
        // move.
        allButton.setOnClickListener(view -> { problems = false; revision = -1; render(); });
        problemButton.setOnClickListener(view -> { problems = true; revision = -1; render(); });

        ScrollView scroll = new ScrollView(activity);
        scroll.setFillViewport(false);
        events = column();
        events.setContentDescription("Stream-Verlauf");
        scroll.addView(events);
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        // The dismiss listener removes pending refresh callbacks so the loop ends with the panel.
        // The panel is shown before the first render, and the one-second timer starts after it.
        panel = new AppPanel(activity, root, false);
        panel.setOnDismissListener(() -> handler.removeCallbacks(refresh));
        panel.show();
        render();
        handler.postDelayed(refresh, 1000);
    }

    /**
     * Only the first card (index 0) has no left margin; later cards get 10 dp, so gaps appear only
     * between cards. The label is added here, so value and detail follow beneath it.
     */
    private LinearLayout card(LinearLayout parent, String label, int index) {
        LinearLayout card = column();
        card.setPadding(dp(compact ? 10 : 14), dp(compact ? 9 : 12),
                dp(compact ? 10 : 14), dp(compact ? 9 : 12));
        card.setBackground(shape(0xff252525));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
        if (index > 0) params.setMargins(dp(10), 0, 0, 0);
        parent.addView(card, params);
        card.addView(text(label, compact ? 10 : 11, MUTED, false));
        return card;
    }

    /**
     * Height 0 with weight 1 gives the value the card height left over between the label and the
     * detail line.
     */
    private TextView value(LinearLayout card) {
        TextView view = text("\u2014", compact ? 17 : 22, WHITE, true);
        view.setMaxLines(1);
        view.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);
        params.setMargins(0, dp(5), 0, dp(3));
        card.addView(view, params);
        return view;
    }

    private TextView detail(LinearLayout card) {
        TextView view = text("", compact ? 9 : 11, MUTED, false);
        view.setMaxLines(1);
        view.setEllipsize(TextUtils.TruncateAt.END);
        card.addView(view);
        return view;
    }

    /**
     * Calls setText only when the text differs, so the once-per-second render leaves unchanged
     * views alone.
     */
    private void update(TextView view, String value) {
        if (!value.contentEquals(view.getText())) view.setText(value);
    }

    /**
     * Streaming means LinkService.screen is non-null. Without a sender the transport is
     * TransportSnapshot.EMPTY, and the status is built from LinkService.idleLive instead of the
     * sender's status.
     */
    private void render() {
        ScreenSender screen = LinkService.screen;
        boolean streaming = screen != null;
        TransportSnapshot transport = streaming ? screen.snapshot()
                : TransportSnapshot.EMPTY;
        WifiSignal signal = WifiSignal.read(activity);
        PilotStatus status = PilotStatus.of(streaming,
                streaming ? screen.status : LinkService.idleLive,
                transport, signal.dbm);

        // While streaming, an empty route shows a search message; when not streaming the card
        // always shows that the stream is off.
        update(routeValue, streaming
                ? (transport.route.isEmpty() ? "Empf\u00e4nger suchen" : transport.route)
                : "Stream aus");
        // Pairing is judged by whether the stored lanKey passes SenderLink.validCode, with a
        // missing key read as an empty string. A blank, trimmed peer name falls back to a fixed
        // label.
        SharedPreferences prefs = activity.getSharedPreferences("verbindung", Context.MODE_PRIVATE);
        boolean paired = SenderLink.validCode(prefs.getString("lanKey", ""));
        String peer = prefs.getString("peerName", "").trim();
        update(routeDetail, paired ? (peer.isEmpty() ? "ELW" : peer) : "Kein ELW gekoppelt");

        // A time shows only when streaming, confirmed and responseMs is not negative: confirmed
        // with 42 shows "42 ms", while streaming with -1 shows the pending text.
        update(responseValue, streaming && transport.confirmed && transport.responseMs >= 0
                ? transport.responseMs + " ms" : (streaming ? "Ausstehend" : "\u2014"));
        // The colour is compared before it is set, matching update() for text.
        if (responseValue.getCurrentTextColor() != status.color) responseValue.setTextColor(status.color);
        // Detail priority: not streaming, then waiting packets (pending above 0 wins even when
        // confirmed), then who confirmed, chosen by an exact match on the route name, then no
        // confirmation yet.
        update(responseDetail, !streaming ? "Kein aktiver Versand"
                : transport.pending > 0 ? transport.pending + " Pakete warten"
                : transport.confirmed ? (transport.route.equals("Internet-Relay")
                ? "Vom Relay best\u00e4tigt" : "Vom ELW best\u00e4tigt")
                : "Noch keine Best\u00e4tigung");

        // With no dBm reading, the value shows a dash, the detail shows only the signal label, and
        // the bars are drawn grey.
        update(signalValue, signal.dbm != null ? signal.dbm + " dBm" : "\u2014");
        update(signalDetail, signal.dbm != null ? signal.label() + " \u00b7 WLAN / Hotspot"
                : signal.label());
        bars.set(signal.bars, signal.dbm != null);

        update(assessment, status.title + " \u00b7 " + status.hint);
        if (assessment.getCurrentTextColor() != status.color) assessment.setTextColor(status.color);

        // The cards above update on every tick, but the history and the filter-button styling are
        // rebuilt only when the journal revision differs from the one last drawn.
        if (revision != PilotJournal.revision()) {
            revision = PilotJournal.revision();
            renderEvents();
            allButton.setTextColor(problems ? MUTED : WHITE);
            problemButton.setTextColor(problems ? WHITE : MUTED);
            allButton.setBackground(shape(problems ? 0xff292929 : 0xff464646));
            problemButton.setBackground(shape(problems ? 0xff464646 : 0xff292929));
        }
    }

    /**
     * Clears and rebuilds all rows. An empty result shows a single message that depends on the
     * filter, then returns early.
     */
    private void renderEvents() {
        events.removeAllViews();
        List<PilotJournal.Entry> entries = PilotJournal.recent(problems);
        if (entries.isEmpty()) {
            TextView empty = text(problems
                            ? "Keine Verbindungsprobleme protokolliert."
                            : "Noch keine Stream-Ereignisse. Starte eine \u00dcbertragung, um den Verlauf aufzuzeichnen.",
                    compact ? 12 : 14, MUTED, false);
            empty.setPadding(dp(10), dp(22), dp(10), dp(22));
            events.addView(empty);
            return;
        }
        // One formatter per rebuild, shared by all rows: day and month without a year, then the
        // time to the second.
        SimpleDateFormat format = new SimpleDateFormat("dd.MM. HH:mm:ss", Locale.GERMANY);
        for (PilotJournal.Entry entry : entries) {
            LinearLayout row = row();
            row.setGravity(Gravity.TOP);
            row.setPadding(dp(10), dp(compact ? 9 : 12), dp(10), dp(compact ? 9 : 12));
            // level 2 = problem, level 1 = warning, otherwise informational
            int color = entry.level == 2 ? 0xffff7777
                    : entry.level == 1 ? 0xffffc46f : 0xff80c5ff;
            // The timestamp column has a fixed width of 105 or 122 dp, so titles line up across
            // rows; entry.at is used as epoch milliseconds by new Date.
            row.addView(text(format.format(new Date(entry.at)), compact ? 10 : 12, MUTED, false),
                    new LinearLayout.LayoutParams(dp(compact ? 105 : 122),
                            ViewGroup.LayoutParams.WRAP_CONTENT));
            // A 3 dp wide rounded bar in the level colour, between the time and the text.
            View marker = new View(activity);
            marker.setBackground(shape(color));
            LinearLayout.LayoutParams markerParams = new LinearLayout.LayoutParams(dp(3), dp(compact ? 28 : 34));
            markerParams.setMargins(0, 0, dp(11), 0);
            row.addView(marker, markerParams);
            LinearLayout content = column();
            content.addView(text(entry.title, compact ? 12 : 15, WHITE, true));
            TextView detail = text(entry.detail, compact ? 10 : 12, MUTED, false);
            detail.setPadding(0, dp(4), 0, 0);
            content.addView(detail);
            row.addView(content, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            events.addView(row);
            // A 1 dp divider follows every row, including the last one.
            View divider = new View(activity);
            divider.setBackgroundColor(0xff303030);
            events.addView(divider, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(1)));
        }
    }

    /**
     * Opens a separate AppPanel with four fixed headed paragraphs, using the two-argument
     * constructor, unlike the main panel.
     */
    private void explain() {
        LinearLayout content = column();
        content.setPadding(dp(18), dp(12), dp(18), dp(18));
        content.addView(text("Was die Messwerte zeigen", 24, WHITE, true));
        explanation(content, "WLAN-Signal in dBm",
                "Die Funkst\u00e4rke zwischen Fernbedienung und WLAN-Zugangspunkt oder Hotspot. Ein Wert n\u00e4her an 0 ist st\u00e4rker: \u221255 dBm ist st\u00e4rker als \u221280 dBm. Die Balken sind eine grobe Einordnung, keine garantierte \u00dcbertragungsleistung.");
        explanation(content, "Antwortzeit und Best\u00e4tigung",
                "Die Zeit bis zur Best\u00e4tigung gesendeter Videodaten. Im ELW-WLAN best\u00e4tigt das ELW-Programm. \u00dcber das Internet best\u00e4tigt der Relay-Server. Das best\u00e4tigt die Annahme der Daten, nicht die Wiedergabe im ELW.");
        explanation(content, "Wo ein Fehler liegen kann",
                "Schwaches WLAN: Standort und Abstand pr\u00fcfen. Fehlende Best\u00e4tigung: ELW-Programm, Hotspot/Internet oder Relay pr\u00fcfen. Best\u00e4tigung vorhanden, aber kein Bild im ELW: Empfang und Wiedergabe im ELW pr\u00fcfen. Bild schon auf der Fernbedienung gest\u00f6rt: DJI-App und Drohnenfunk pr\u00fcfen.");
        explanation(content, "Grenzen der Messung",
                "Die App misst weder die DJI-Funkverbindung zur Drohne noch die Mobilfunk-Signalst\u00e4rke eines separaten Hotspots. Bei fehlendem Funkwert wird kein Ersatzwert angezeigt. R\u00fcckstau und fehlende Best\u00e4tigungen werden beobachtet; eine Funk-Paketverlustquote wird nicht daraus berechnet.");
        new AppPanel(activity, content).show();
    }

    private void explanation(LinearLayout content, String title, String body) {
        TextView heading = text(title, 17, WHITE, true);
        heading.setPadding(0, dp(20), 0, dp(6));
        content.addView(heading);
        content.addView(text(body, 13, MUTED, false));
    }

    /**
     * Reads the log once when opened and does not refresh it. The text is selectable so it can be
     * copied.
     */
    private void technical() {
        LinearLayout content = column();
        content.setPadding(dp(18), dp(12), dp(18), dp(18));
        content.addView(text("Technisches Protokoll", 24, WHITE, true));
        TextView log = text(Diagnostics.read(activity), 11, MUTED, false);
        log.setTypeface(Typeface.MONOSPACE);
        log.setPadding(0, dp(14), 0, 0);
        log.setTextIsSelectable(true);
        content.addView(log);
        new AppPanel(activity, content).show();
    }

    /**
     * Four bottom-aligned bars of rising height, hidden from accessibility services because the
     * signal text already carries the value. As an inner class it uses the enclosing activity and
     * dp().
     */
    private final class SignalBars extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private int level;
        private boolean available;

        SignalBars() {
            super(activity);
            setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        /**
         * Redraws only when the level or availability changes, so the per-tick call from render()
         * does not cause repeated draws.
         */
        void set(int level, boolean available) {
            if (this.level == level && this.available == available) return;
            this.level = level;
            this.available = available;
            invalidate();
        }

        /**
         * With three 2 dp gaps, each bar is a quarter of what remains. At 30 dp and density 2, the
         * view is 60 px wide, each bar is (60 - 12) / 4 = 12 px, and the lefts are 0, 16, 32 and
         * 48. Bars below level are amber when level is 1 or less and green otherwise; a level of 0
         * leaves all four grey.
         */
        @Override protected void onDraw(Canvas canvas) {
            float gap = dp(2);
            float width = (getWidth() - gap * 3) / 4f;
            for (int i = 0; i < 4; i++) {
                float height = getHeight() * (i + 1) / 4f;
                paint.setColor(available && i < level
                        ? (level <= 1 ? 0xffffc46f : 0xff72dfa2) : 0xff505050);
                float left = i * (width + gap);
                canvas.drawRoundRect(left, getHeight() - height, left + width, getHeight(),
                        dp(1), dp(1), paint);
            }
        }
    }
}
