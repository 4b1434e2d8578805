/*
 * Shows a panel for choosing one of five video bitrate steps separately for the WLAN and the
 * internet route and saving them to StreamSettings. baseline holds the step each slider had when
 * last loaded or saved; a slider that differs from it counts as an unsaved edit. While the panel
 * is open, a runnable repeats every 500 ms: it reloads the settings snapshot, moves only sliders
 * the user has not touched to externally changed values, and updates the status line. open builds
 * the views and starts that loop, and dismissing the panel stops it. save writes only the routes
 * that changed and then makes the current positions the new baseline.
 */
package de.fenlenor.sender;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Locale;

import org.json.JSONObject;

final class QualityDialog {
    /**
     * Index 0 is the WLAN route and index 1 the internet route throughout; ROUTES are the keys
     * into the settings snapshot and the prefixes of saved keys.
     */
    private static final String[] ROUTES = {"wlan", "internet"};
    /**
     * Bitrates in kbps, indexed by slider step 0 to 4, with LABELS naming the same steps; render
     * divides by 1000 to show whole Mbit/s.
     */
    private static final int[] BITRATES = {1_000, 2_000, 3_000, 5_000, 8_000};
    private static final String[] LABELS = {"Sparsam", "Ausgewogen", "Klar", "Sehr klar", "Maximum"};

    private final Activity activity;
    private final StreamSettings settings;
    private final boolean compact;
    /**
     * The no-argument Handler binds to the looper of the creating thread, so show must be called
     * from a thread with a looper, normally the UI thread.
     */
    private final Handler handler = new Handler();
    private final SeekBar[] bars = new SeekBar[2];
    private final TextView[] levels = new TextView[2];
    private final TextView[] estimates = new TextView[2];
    /**
     * Step last loaded from or saved to settings per route; compared with the slider to detect
     * unsaved edits.
     */
    private final int[] baseline = new int[2];
    private AppPanel dialog;
    private TextView status;
    /**
     * While set, the refresh loop leaves the status text alone so a save error stays visible until
     * the next successful save.
     */
    private boolean savingError;

    /**
     * Reschedules itself every 500 ms; only the dismiss listener removes it.
     */
    private final Runnable refresh = new Runnable() {
        @Override
        public void run() {
            refreshUntouchedFields();
            // The unsaved-change note appears as soon as either slider differs from its baseline;
            // otherwise the settings' own status text is shown.
            String next = bars[0].getProgress() == baseline[0] && bars[1].getProgress() == baseline[1]
                ? settings.status : "Änderung noch nicht gespeichert";
            // contentEquals skips setText when the text is already shown, so the view is not reset
            // every half second.
            if (!savingError && !next.contentEquals(status.getText())) status.setText(next);
            handler.postDelayed(this, 500);
        }
    };

    private QualityDialog(Activity activity) {
        this.activity = activity;
        settings = StreamSettings.get(activity);
        // Compact layout when the screen height is below 440 dp; example: 1080 px at density 3.0
        // gives 360 dp, so compact.
        compact = activity.getResources().getDisplayMetrics().heightPixels
            / activity.getResources().getDisplayMetrics().density < 440;
    }

    static void show(Activity activity) {
        new QualityDialog(activity).open();
    }

    /**
     * Converts dp to pixels with rounding; at density 2.75, 16 dp becomes 44 px.
     */
    private int dp(int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    private TextView text(String value, int sizeSp, int color, boolean strong) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextSize(sizeSp);
        view.setTextColor(color);
        if (strong) view.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        return view;
    }

    private GradientDrawable shape(int fill, int stroke, int radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(dp(radiusDp));
        // A stroke color of 0 means no border, so a fully transparent black border cannot be
        // requested.
        if (stroke != 0) drawable.setStroke(dp(1), stroke);
        return drawable;
    }

    private Button button(String label, boolean primary) {
        Button item = new Button(activity);
        item.setText(label);
        item.setTextSize(14);
        item.setAllCaps(false);
        item.setTextColor(primary ? 0xFFF8FAFC : 0xFF61B5FF);
        item.setMinHeight(0);
        item.setMinimumHeight(0);
        item.setBackground(shape(primary ? 0xFF0870D3 : 0xFF303030, 0, 5));
        item.setPadding(dp(16), 0, dp(16), 0);
        return item;
    }

    private void open() {
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(compact ? 16 : 22), dp(compact ? 8 : 18), dp(compact ? 16 : 22), dp(compact ? 8 : 18));
        root.setBackgroundColor(Color.TRANSPARENT);

        root.addView(text("Bildqualität", !compact ? 24 : 22, 0xFFF8FAFC, true));
        TextView globalFormat = text("Full HD · 1080p · 30 Bilder pro Sekunde", 13,
            0xFFB6B6B6, false);
        globalFormat.setPadding(0, dp(compact ? 2 : 4), 0, dp(compact ? 8 : 16));
        root.addView(globalFormat);

        LinearLayout profiles = new LinearLayout(activity);
        root.addView(profiles);
        JSONObject snapshot = settings.snapshot();
        for (int route = 0; route < 2; route++) {
            try {
                // Each baseline must be set before addProfile, which places the slider at it. A
                // missing or malformed snapshot field falls back to step 3 (5000 kbps) for WLAN
                // and step 1 (2000 kbps) for internet.
                baseline[route] = step(snapshot.getJSONObject(ROUTES[route]).getInt("bitrateKbps"));
            } catch (Exception ignored) {
                baseline[route] = route == 0 ? 3 : 1;
            }
            addProfile(profiles, route);
        }

        LinearLayout actions = new LinearLayout(activity);
        actions.setPadding(0, dp(compact ? 10 : 16), 0, 0);
        actions.setGravity(Gravity.CENTER_VERTICAL);
        root.addView(actions);
        status = text(settings.status, 12, 0xFFB6B6B6, false);
        actions.addView(status, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        Button close = button("Schließen", false);
        actions.addView(close, new LinearLayout.LayoutParams(WRAP_CONTENT, dp(compact ? 36 : 40)));
        // dialog is assigned further down, before the panel is shown, so it is set by the time a
        // click can arrive.
        close.setOnClickListener(view -> dialog.dismiss());
        Button save = button("Speichern", true);
        LinearLayout.LayoutParams saveLayout = new LinearLayout.LayoutParams(
            WRAP_CONTENT, dp(compact ? 36 : 40));
        saveLayout.setMargins(dp(8), 0, 0, 0);
        actions.addView(save, saveLayout);
        save.setOnClickListener(view -> save());

        dialog = new AppPanel(activity, root);
        // Removing the callback ends the refresh loop; without it the runnable would keep
        // rescheduling after the panel is gone.
        dialog.setOnDismissListener(() -> handler.removeCallbacks(refresh));
        dialog.show();
        // Posted rather than run directly, so the first refresh happens on the next looper turn
        // after show.
        handler.post(refresh);
    }

    private void addProfile(LinearLayout parent, int index) {
        LinearLayout profile = new LinearLayout(activity);
        profile.setOrientation(LinearLayout.VERTICAL);
        profile.setPadding(dp(compact ? 12 : 16), dp(compact ? 10 : 14),
            dp(compact ? 12 : 16), dp(compact ? 10 : 14));
        profile.setBackground(shape(0xFF242424, 0xFF393939, 6));
        LinearLayout.LayoutParams profileLayout = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
        // Only the first card gets a right margin, which leaves a gap between the two equally
        // weighted cards.
        if (index == 0) profileLayout.setMargins(0, 0, dp(12), 0);
        parent.addView(profile, profileLayout);

        profile.addView(text(index == 0 ? "ELW-WLAN" : "Internet",
            compact ? 15 : 17, 0xFFF8FAFC, true));
        levels[index] = text("", compact ? 14 : 16, 0xFFF8FAFC, true);
        levels[index].setPadding(0, dp(compact ? 6 : 10), 0, dp(compact ? 4 : 8));
        profile.addView(levels[index]);

        bars[index] = new SeekBar(activity);
        // Max 4 gives five positions, 0 to 4, one per BITRATES entry.
        bars[index].setMax(4);
        // Set before the listener is attached, so render is called explicitly at the end of this
        // method to fill the texts.
        bars[index].setProgress(baseline[index]);
        bars[index].setContentDescription(index == 0
            ? "WLAN Bildqualität" : "Internet Bildqualität");
        bars[index].setProgressTintList(ColorStateList.valueOf(0xFF61B5FF));
        bars[index].setThumbTintList(ColorStateList.valueOf(0xFF61B5FF));
        profile.addView(bars[index], new LinearLayout.LayoutParams(
            MATCH_PARENT, dp(compact ? 34 : 42)));

        LinearLayout labels = new LinearLayout(activity);
        labels.setPadding(dp(12), 0, dp(12), 0);
        profile.addView(labels);
        for (int step = 0; step < 5; step++) {
            TextView number = text(String.valueOf(step + 1), 11, 0xFFB6B6B6, false);
            number.setGravity(step == 0 ? Gravity.LEFT : step == 4 ? Gravity.RIGHT : Gravity.CENTER);
            labels.addView(number, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        }

        estimates[index] = text("", compact ? 11 : 13, 0xFF61B5FF, true);
        estimates[index].setPadding(0, dp(compact ? 6 : 12), 0, dp(compact ? 2 : 4));
        profile.addView(estimates[index]);
        profile.addView(text(index == 0 ? "Etwa 1 Sekunde Bildpuffer" : "Mobilfunk / Internet-Relay",
            11, 0xFFB6B6B6, false));

        bars[index].setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean changedByUser) {
                // Runs for user drags and for programmatic setProgress calls from
                // refreshUntouchedFields alike, so texts always follow the slider.
                render(index);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });
        render(index);
    }

    /**
     * Returns the index of the nearest bitrate; ties keep the lower step because the comparison is
     * strict. Examples: 4000 is 1000 from both 3000 and 5000 and maps to step 2; 6500 maps to step
     * 3; 20000 maps to step 4.
     */
    private static int step(int bitrate) {
        int best = 0;
        for (int item = 1; item < BITRATES.length; item++) {
            if (Math.abs(BITRATES[item] - bitrate) < Math.abs(BITRATES[best] - bitrate)) best = item;
        }
        return best;
    }

    /**
     * Updates the level label, the accessibility description and the hourly data estimate for one
     * route. Estimates of 1000 MB or more switch to GB with two decimals, so 1350 MB shows as "ca.
     * 1,35 GB pro Stunde".
     */
    private void render(int index) {
        int step = bars[index].getProgress();
        int bitrate = BITRATES[step];
        levels[index].setText(LABELS[step] + " · " + (bitrate / 1_000) + " Mbit/s");
        bars[index].setContentDescription((index == 0 ? "WLAN" : "Internet")
            + " Bildqualität, Stufe " + (step + 1) + " von 5, " + LABELS[step]);
        double megabytes = VideoProfile.megabytesPerHour(bitrate);
        estimates[index].setText(String.format(Locale.GERMANY,
            megabytes >= 1_000 ? "ca. %.2f GB pro Stunde" : "ca. %.0f MB pro Stunde",
            megabytes >= 1_000 ? megabytes / 1_000 : megabytes));
    }

    private void refreshUntouchedFields() {
        try {
            JSONObject snapshot = settings.snapshot();
            for (int index = 0; index < 2; index++) {
                // A slider moved by the user is left alone so an external change cannot overwrite
                // a pending edit.
                if (bars[index].getProgress() != baseline[index]) continue;
                int next = step(snapshot.getJSONObject(ROUTES[index]).getInt("bitrateKbps"));
                if (next != baseline[index]) {
                    // The baseline is updated together with the slider, so the adopted value still
                    // counts as unchanged and no unsaved note appears.
                    baseline[index] = next;
                    bars[index].setProgress(next);
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Collects only changed routes under keys such as "wlan.bitrateKbps"; with no changes nothing
     * is written and the status reads as already saved. If settings.save throws, the baselines
     * stay as they were, so the edits still count as unsaved and the error message stays pinned.
     */
    private void save() {
        try {
            JSONObject changes = new JSONObject();
            for (int index = 0; index < 2; index++) {
                if (bars[index].getProgress() != baseline[index]) {
                    changes.put(ROUTES[index] + ".bitrateKbps", BITRATES[bars[index].getProgress()]);
                }
            }
            if (changes.length() > 0) settings.save(changes);
            for (int index = 0; index < 2; index++) baseline[index] = bars[index].getProgress();
            savingError = false;
            status.setText(changes.length() > 0 ? settings.status : "Bereits gespeichert");
        } catch (Exception error) {
            savingError = true;
            status.setText(error.getMessage() == null ? "Speichern fehlgeschlagen" : error.getMessage());
        }
    }
}
