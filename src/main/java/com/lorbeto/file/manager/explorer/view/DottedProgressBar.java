/*
 * Draws five evenly spaced dots and, while running, lights one of them in turn, moving it one slot
 * every 250 ms. startProgress posts a Runnable that reposts itself; each run advances the lit
 * index and redraws. stopProgress and detaching from the window take that Runnable off the queue,
 * and onDraw reads the current index to pick each dot's colour and size.
 */
package com.lorbeto.file.manager.explorer.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.lorbeto.file.manager.explorer.R;

/**
 * A row of dots in which one lit dot walks from left to right while the progress runs.
 */
public class DottedProgressBar extends View {

    private static final int DOTS = 5;
    private static final long STEP_MILLIS = 250;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int dotColor;
    private final int activeColor;
    /**
     * -1 lights no dot; the first step turns it into 0, and the modulo then keeps it between 0 and
     * 4.
     */
    private int activeDot = -1;
    private boolean running = false;

    private final Runnable step = new Runnable() {
        @Override
        public void run() {
            activeDot = (activeDot + 1) % DOTS;
            invalidate();
            // Reposting itself keeps the walk going until removeCallbacks takes it off the queue.
            postDelayed(this, STEP_MILLIS);
        }
    };

    public DottedProgressBar(Context context) {
        this(context, null);
    }

    public DottedProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        dotColor = ContextCompat.getColor(context, R.color.hint);
        activeColor = ContextCompat.getColor(context, R.color.colorPrimary);
    }

    public void startProgress() {
        // The guard stops a second call from queueing a second Runnable, which would make the dot
        // advance twice per step.
        if (!running) {
            running = true;
            post(step);
        }
    }

    public void stopProgress() {
        running = false;
        removeCallbacks(step);
        activeDot = -1;
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(step);
        running = false;
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float slot = getWidth() / (float) DOTS;
        // Example: a view 200 by 20 pixels gives slots of 40, a radius of 5 and a lit dot of 7.5.
        float radius = Math.min(slot, getHeight()) / 4f;
        for (int i = 0; i < DOTS; i++) {
            paint.setColor(i == activeDot ? activeColor : dotColor);
            canvas.drawCircle(slot * i + slot / 2f, getHeight() / 2f, i == activeDot ? radius * 1.5f : radius, paint);
        }
    }
}
