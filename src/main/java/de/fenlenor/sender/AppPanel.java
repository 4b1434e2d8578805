/*
 * Builds a full-screen overlay page on top of the activity's content frame. The page has a
 * back-button bar and a one-pixel-high divider, then the caller's view, either centred in a padded
 * frame or inside a vertically scrolling page, capped at 900dp wide. show() appends the panel as
 * the last child of android.R.id.content, hides the previous top child from accessibility, takes
 * focus and sets immersive system UI flags. dismiss() hides the keyboard and detaches the panel.
 * finishDismiss(), reached from dismiss() and again from onDetachedFromWindow(), restores the
 * hidden view and runs the one-shot dismiss listener. closeTop() dismisses whichever panel is
 * currently topmost.
 */
package de.fenlenor.sender;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

/** Modal in-app page shown on top of the activity content, with a back button bar. */
final class AppPanel extends LinearLayout {
    private final Activity activity;
    /**
     * View that was topmost before show(). It is reset to null once its accessibility is restored,
     * so the restore in finishDismiss happens only once, although that method runs both from
     * dismiss and from detachment.
     */
    private View underneath;
    /**
     * Accessibility importance that underneath had before show(), put back on dismissal.
     */
    private int underneathImportance;
    /**
     * One-shot listener. finishDismiss clears it before running it, so the second finishDismiss
     * call does not fire it again.
     */
    private Runnable dismissed;

    AppPanel(Activity activity, View content) { this(activity, content, true); }

    AppPanel(Activity activity, View content, boolean scrollable) {
        super(activity);
        this.activity = activity;
        setOrientation(VERTICAL);
        // A clickable view consumes touches, so taps on empty parts of the panel do not reach the
        // views underneath.
        setClickable(true);
        setBackgroundColor(0xFF181818);
        // Lets the requestFocus() in show() succeed in touch mode.
        setFocusableInTouchMode(true);

        LinearLayout bar = new LinearLayout(activity);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding(dp(22), dp(6), dp(22), dp(6));
        Button back = new Button(activity);
        back.setText("‹  Zurück");
        back.setAllCaps(false);
        back.setTextSize(15);
        back.setTextColor(0xFFEEEEEE);
        back.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        back.setBackgroundColor(Color.TRANSPARENT);
        back.setPadding(dp(6), 0, dp(20), 0);
        back.setContentDescription("Zurück zur vorherigen App-Seite");
        back.setOnClickListener(v -> dismiss());
        bar.addView(back, new LayoutParams(WRAP_CONTENT, dp(40)));
        addView(bar, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        View border = new View(activity);
        border.setBackgroundColor(0xFF303030);
        addView(border, new LayoutParams(MATCH_PARENT, dp(1)));

        if (!scrollable) {
            FrameLayout frame = new FrameLayout(activity);
            frame.setPadding(dp(22), dp(18), dp(22), dp(20));
            // The 44dp is the frame's 22dp left and right padding. At density 2.75 on a
            // 1080px-wide screen this gives min(2475, 1080 - 121) = 959px.
            int contentWidth = Math.min(dp(900), activity.getResources().getDisplayMetrics().widthPixels - dp(44));
            frame.addView(content, new FrameLayout.LayoutParams(contentWidth, MATCH_PARENT, Gravity.CENTER_HORIZONTAL));
            // Zero height with weight 1 makes the content area take all height left below the bar
            // and divider.
            addView(frame, new LayoutParams(MATCH_PARENT, 0, 1));
            return;
        }

        ScrollView scroll = new ScrollView(activity);
        // With fillViewport off, the page is only as tall as its content and is not stretched to
        // the scroll height.
        scroll.setFillViewport(false);
        scroll.setClipToPadding(false);
        scroll.setPadding(dp(20), 0, dp(20), dp(20));
        LinearLayout page = new LinearLayout(activity);
        page.setOrientation(VERTICAL);
        page.setGravity(Gravity.CENTER_HORIZONTAL);
        // The 40dp matches the scroll view's 20dp left and right padding.
        int width = Math.min(dp(900), activity.getResources().getDisplayMetrics().widthPixels - dp(40));
        page.addView(content, new LayoutParams(width, WRAP_CONTENT));
        scroll.addView(page, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        addView(scroll, new LayoutParams(MATCH_PARENT, 0, 1));
    }

    /**
     * Converts dp to pixels with rounding. For example, 22dp at density 2.75 is 60.5, which rounds
     * to 61px.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    void show() {
        FrameLayout content = activity.findViewById(android.R.id.content);
        // With no children the index is -1, and getChildAt then returns null, so the accessibility
        // step is skipped.
        underneath = content.getChildAt(content.getChildCount() - 1);
        if (underneath != null) {
            underneathImportance = underneath.getImportantForAccessibility();
            // Screen readers then see only the panel, not the page it covers.
            underneath.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        }
        // Added last so it draws above every other child and so closeTop() finds it as the top
        // child.
        content.addView(this, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        requestFocus();
        activity.getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    boolean isShowing() { return getParent() != null; }

    void dismiss() {
        ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(getWindowToken(), 0);
        // The guard lets dismiss() run on a panel that is not attached; only the restore and
        // listener steps then take place.
        if (getParent() instanceof ViewGroup) ((ViewGroup) getParent()).removeView(this);
        finishDismiss();
    }

    private void finishDismiss() {
        if (underneath != null) {
            underneath.setImportantForAccessibility(underneathImportance);
            underneath = null;
        }
        if (dismissed != null) {
            Runnable pending = dismissed;
            dismissed = null;
            pending.run();
        }
    }

    /**
     * Covers removal by other means, such as the content frame being cleared, so the covered view
     * is still restored and the listener still runs.
     */
    @Override protected void onDetachedFromWindow() { super.onDetachedFromWindow(); finishDismiss(); }

    void setOnDismissListener(Runnable listener) { dismissed = listener; }

    View contentView() { return this; }

    /**
     * Returns true only when the topmost child of the content frame was a panel and has been
     * dismissed, so the caller can tell whether a panel absorbed the action.
     */
    static boolean closeTop(Activity activity) {
        FrameLayout content = activity.findViewById(android.R.id.content);
        View top = content.getChildAt(content.getChildCount() - 1);
        if (top instanceof AppPanel) { ((AppPanel) top).dismiss(); return true; }
        return false;
    }
}
