/*
 * A numeric field for up to four digits that hides EditText's own rendering and draws each digit
 * in its own rounded box, highlighting where the next digit goes while focused. The constructor
 * sets the input rules, and the text and focus callbacks only request redraws so onDraw shows the
 * current state.
 */
package de.fenlenor.sender;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

/** Four-digit code field whose digits are drawn in separate boxes. */
final class PairingCodeInput extends EditText {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    PairingCodeInput(Context context) {
        super(context);
        setSingleLine(true);
        setTextSize(25);
        // Transparent text and background; the visible digits come only from onDraw.
        setTextColor(0x00000000);
        setBackgroundColor(0x00000000);
        setCursorVisible(false);
        setPadding(0, 0, 0, 0);
        setInputType(InputType.TYPE_CLASS_NUMBER);
        setKeyListener(DigitsKeyListener.getInstance("0123456789"));
        // The digit-only key listener and this length filter keep the text to at most four digits,
        // which the four boxes in onDraw rely on.
        setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});
        setSelectAllOnFocus(true);
        setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE);
        setContentDescription("Vierstelliger Kopplungscode");
    }

    private float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    /**
     * Does not call super, so the native text and cursor are never drawn.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        String text = getText().toString();
        float gap = dp(10);
        // Four cells share the width minus three gaps: at 400 px wide and density 1, a gap of 10
        // gives cells of 92.5 px, the second starting at 102.5.
        float cell = (getWidth() - 3 * gap) / 4;
        paint.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        paint.setTextSize(dp(25));
        paint.setTextAlign(Paint.Align.CENTER);
        Paint.FontMetrics metrics = paint.getFontMetrics();
        // Ascent is negative, so this centres the glyph box vertically in the view.
        float baseline = (getHeight() - metrics.ascent - metrics.descent) / 2;
        for (int index = 0; index < 4; index++) {
            float left = index * (cell + gap);
            RectF box = new RectF(left + dp(1), dp(1),
                    left + cell - dp(1), getHeight() - dp(1));
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xff303030);
            canvas.drawRoundRect(box, dp(4), dp(4), paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(1));
            // Highlights the next empty box, or the last box once all four are filled.
            paint.setColor(hasFocus() && index == Math.min(text.length(), 3)
                    ? 0xffeeeeee : 0xff454545);
            canvas.drawRoundRect(box, dp(4), dp(4), paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(index < text.length() ? 0xfffafafa : 0xff858585);
            // Empty positions show a grey dash as a placeholder.
            canvas.drawText(index < text.length() ? String.valueOf(text.charAt(index)) : "–",
                    box.centerX(), baseline, paint);
        }
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int removed, int added) {
        super.onTextChanged(text, start, removed, added);
        // Redraws so the boxes follow each text change; the focus callback below does the same for
        // the highlight.
        invalidate();
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previous) {
        super.onFocusChanged(focused, direction, previous);
        invalidate();
    }
}
