/*
 * Draws a 24 dp square icon of three strokes, which a single parameter blends between a menu of
 * bars and an arrow. The setters clamp or store their value and call invalidateSelf, and draw
 * reads the parameter and flip afresh on each frame. Every end point is linearly interpolated
 * between its bar position and its arrow position, and the whole figure is rotated about the
 * centre of the bounds.
 */
package com.lorbeto.file.manager.explorer.view;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * The three-bar menu icon that turns into a back arrow as its parameter goes from 0 to 1. Flip
 * sets the way it turns, so the arrow turns back the way it came when the drawer closes.
 */
public class DrawerArrowDrawable extends Drawable {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float size;
    /**
     * Half the length of a bar; the bars run from -halfBar to halfBar about the centre.
     */
    private final float halfBar;
    private final float gap;
    private final float head;
    private float parameter = 0f;
    private boolean flip = false;

    public DrawerArrowDrawable(Resources resources) {
        float density = resources.getDisplayMetrics().density;
        size = 24 * density;
        halfBar = 9 * density;
        gap = 5 * density;
        head = 8 * density;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2 * density);
        paint.setStrokeCap(Paint.Cap.SQUARE);
        paint.setColor(Color.BLACK);
    }

    public void setStrokeColor(int color) {
        paint.setColor(color);
        invalidateSelf();
    }

    /**
     * 0 draws the three bars, 1 the arrow; values outside are clamped.
     */
    public void setParameter(float parameter) {
        this.parameter = Math.max(0f, Math.min(1f, parameter));
        invalidateSelf();
    }

    public void setFlip(boolean flip) {
        this.flip = flip;
        invalidateSelf();
    }

    private static float lerp(float from, float to, float t) {
        return from + (to - from) * t;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        float p = parameter;
        // How far each arrowhead stroke reaches along each axis, so that every head stroke is
        // exactly head long at 45 degrees.
        float diagonal = (float) (head / Math.sqrt(2));
        canvas.save();
        canvas.translate(bounds.exactCenterX(), bounds.exactCenterY());
        // The arrow is drawn pointing right and turned half a circle, so at 1 it points left.
        canvas.rotate((flip ? -180f : 180f) * p);
        // The middle bar becomes the arrow's shaft; at 1 it ends one stroke width short of the
        // tip.
        canvas.drawLine(-halfBar, 0, halfBar - paint.getStrokeWidth() * p, 0, paint);
        // At 1 with a density of 1, this bar runs from about (3.34, -5.66) to (9, 0), the upper
        // head stroke, 8 long; the next line mirrors it below the axis.
        canvas.drawLine(lerp(-halfBar, halfBar - diagonal, p), lerp(-gap, -diagonal, p), halfBar, lerp(-gap, 0, p), paint);
        canvas.drawLine(lerp(-halfBar, halfBar - diagonal, p), lerp(gap, diagonal, p), halfBar, lerp(gap, 0, p), paint);
        canvas.restore();
    }

    @Override
    public int getIntrinsicWidth() {
        return (int) size;
    }

    @Override
    public int getIntrinsicHeight() {
        return (int) size;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
