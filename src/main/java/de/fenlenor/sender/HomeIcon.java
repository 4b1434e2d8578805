/*
 * Draws small line-art icons as a Drawable and picks the figure by comparing the name string
 * inside draw. Every figure is laid out on a 24 by 24 grid. draw moves the canvas to the bounds
 * and scales that grid onto them. Shapes built as a Path go through drawCurve, which draws them in
 * pixel space so their stroke and corner radius follow the smaller scale factor. All branches
 * share one Paint, so a branch that switches it to fill or adds a path effect puts it back before
 * the next shape.
 */
package de.fenlenor.sender;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.CornerPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

final class HomeIcon extends Drawable {
    /**
     * Degree offsets around each tooth centre, used by index together with the radius chosen in
     * draw: sides 1 and 2 sit on the tip circle and sides 0 and 3 on the root circle.
     */
    private static final double[] TOOTH_ANGLES = {-22.5, -12, 12, 22.5};

    private final String name;
    private final int size;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    HomeIcon(String name, int color, int size) {
        this.name = name;
        this.size = size;
        paint.setColor(color);
        paint.setStrokeWidth(1.8f);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStyle(Paint.Style.STROKE);
    }

    @Override
    public int getIntrinsicWidth() { return size; }

    @Override
    public int getIntrinsicHeight() { return size; }

    @Override
    public void draw(Canvas canvas) {
        canvas.save();
        canvas.translate(getBounds().left, getBounds().top);
        // Maps the 24-unit grid onto the bounds: for 48 by 48 bounds both factors are 2, so grid
        // point (12, 12) lands 24 pixels in from the left and top. Lines, circles and rectangles
        // drawn directly stay under this scale, so their stroke grows with it.
        canvas.scale(getBounds().width() / 24f, getBounds().height() / 24f);
        Path path = new Path();
        // Any name not matched by these branches falls through to the framed zigzag in the last
        // branch.
        if (name.equals("wifi") || name.equals("connection")) {
            path.moveTo(2f, 8.5f); path.cubicTo(7.6f, 3.9f, 16.4f, 3.9f, 22f, 8.5f);
            path.moveTo(5.5f, 12f); path.cubicTo(9.2f, 8.9f, 14.8f, 8.9f, 18.5f, 12f);
            path.moveTo(9f, 15.5f); path.cubicTo(10.8f, 14.2f, 13.2f, 14.2f, 15f, 15.5f);
            drawCurve(canvas, path);
            // Fill is needed for a solid dot. The style goes back to stroke at once because later
            // draws use the same paint.
            paint.setStyle(Paint.Style.FILL); canvas.drawCircle(12f,19f,1.1f,paint); paint.setStyle(Paint.Style.STROKE);
        } else if (name.equals("settings")) {
            for (int tooth = 0; tooth < 8; ++tooth) for (int side = 0; side < 4; ++side) {
                double angle = Math.toRadians(tooth * 45 - 90 + TOOTH_ANGLES[side]);
                double radius = side == 0 || side == 3 ? 7.6 : 9.8;
                // Tooth 0 is centred at -90 degrees, the top of the grid, because canvas y grows
                // downward. Its points fall at -112.5, -102, -78 and -67.5 degrees.
                float x = 12f + (float) (Math.cos(angle) * radius), y = 12f + (float) (Math.sin(angle) * radius);
                if (tooth == 0 && side == 0) path.moveTo(x, y); else path.lineTo(x, y);
            }
            // The effect must be set before drawCurve, which scales the corner radius only when an
            // effect is present. It is cleared afterwards so later shapes keep sharp joins.
            path.close(); paint.setPathEffect(new CornerPathEffect(0.8f)); drawCurve(canvas, path); paint.setPathEffect(null);
            canvas.drawCircle(12f, 12f, 3.2f, paint);
        } else if (name.equals("server")) {
            path.moveTo(7f, 18f); path.cubicTo(3.8f, 18f, 2f, 16f, 2f, 13.2f); path.cubicTo(2f, 10.6f, 3.8f, 8.5f, 6.5f, 8.2f);
            path.cubicTo(7.4f, 4.8f, 10.7f, 3f, 14f, 4f); path.cubicTo(16.7f, 4.8f, 18.3f, 7.1f, 18.2f, 9.7f);
            path.cubicTo(21f, 9.5f, 22.3f, 11.6f, 22f, 14f); path.cubicTo(21.8f, 16.4f, 20.2f, 18f, 17.5f, 18f); path.close();
            drawCurve(canvas, path);
        } else if (name.equals("update")) {
            path.moveTo(20f,7f); path.cubicTo(16f,1f,7f,2f,4f,8f); path.moveTo(4f,3f); path.lineTo(4f,8f); path.lineTo(9f,8f);
            path.moveTo(4f,17f); path.cubicTo(8f,23f,17f,22f,20f,16f); path.moveTo(15f,16f); path.lineTo(20f,16f); path.lineTo(20f,21f);
            drawCurve(canvas, path);
        } else if (name.equals("quality")) {
            int[] knobs = {8, 16, 10};
            for (int row = 0; row < knobs.length; ++row) {
                // Rows sit at y 5, 12 and 19, and each track stops 2.5 units either side of its
                // knob. For example, the first row runs from 3 to 5.5, has a ring at 8, and
                // resumes from 10.5 to 21.
                float y = 5f + row * 7; float k = knobs[row];
                canvas.drawLine(3f,y,k-2.5f,y,paint); canvas.drawLine(k+2.5f,y,21f,y,paint); canvas.drawCircle(k,y,2.5f,paint);
            }
        } else if (name.equals("receiver")) {
            canvas.drawRoundRect(2f, 3f, 22f, 17f, 2f, 2f, paint); canvas.drawLine(12f, 17f, 12f, 21f, paint);
            canvas.drawLine(7f,21f,17f,21f,paint); canvas.drawLine(5f,13f,19f,13f,paint);
        } else if (name.equals("more")) {
            paint.setStyle(Paint.Style.FILL); for (int x = 5; x <= 19; x += 7) canvas.drawCircle(x,12f,1.1f,paint); paint.setStyle(Paint.Style.STROKE);
        } else if (name.equals("gallery")) {
            canvas.drawRoundRect(3f, 3f, 21f, 21f, 2f, 2f, paint); canvas.drawCircle(8f,8f,1.5f,paint); path.moveTo(4f,18f); path.lineTo(10f,12f); path.lineTo(14f,16f); path.lineTo(17f,13f); path.lineTo(21f,17f); drawCurve(canvas, path);
        } else {
            canvas.drawRoundRect(2f, 3f, 22f, 21f, 2f, 2f, paint); path.moveTo(5f,14f); path.lineTo(8f,14f); path.lineTo(10f,8f); path.lineTo(14f,17f); path.lineTo(17f,11f); path.lineTo(19f,11f); drawCurve(canvas, path);
        }
        canvas.restore();
    }

    // Draws the path in pixel space so stroke width and corner rounding scale with the icon size.
    private void drawCurve(Canvas canvas, Path path) { 
        float scaleX = getBounds().width() / 24f, scaleY = getBounds().height() / 24f;
        // With zero-sized bounds the inverse scale below would divide by zero, so nothing is
        // drawn.
        if (scaleX <= 0f || scaleY <= 0f) return;
        Path scaled = new Path(path); Matrix matrix = new Matrix(); matrix.setScale(scaleX, scaleY); scaled.transform(matrix);
        // The smaller factor keeps strokes even on non-square bounds. At scale 2 the 1.8 stroke
        // becomes 3.6 pixels.
        float oldWidth = paint.getStrokeWidth(); PathEffect oldEffect = paint.getPathEffect(); paint.setStrokeWidth(oldWidth * Math.min(scaleX, scaleY));
        if (oldEffect != null) paint.setPathEffect(new CornerPathEffect(0.8f * Math.min(scaleX, scaleY)));
        // Undoing the canvas scale for this one draw stops the pixel-sized path and stroke from
        // being scaled a second time.
        canvas.save(); canvas.scale(1f / scaleX, 1f / scaleY); canvas.drawPath(scaled, paint); canvas.restore();
        paint.setStrokeWidth(oldWidth); paint.setPathEffect(oldEffect);
    }
    @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); }
    @Override public void setColorFilter(ColorFilter colorFilter) { paint.setColorFilter(colorFilter); }
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
