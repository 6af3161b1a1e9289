/*
 * Animates three filled circles around the layout's centre, driven by one infinite, 3-second,
 * linear ValueAnimator. The animator writes its 0-to-1 value into phase and invalidates. onDraw
 * offsets that phase by a third per ring and turns it into a radius through radiusFraction, which
 * subclasses override to change the direction; it also fades each ring as it grows. Nothing is
 * drawn before startRippleAnimation or after the view leaves its window.
 */
package com.lorbeto.file.manager.explorer.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;
import android.widget.RelativeLayout;

import com.lorbeto.file.manager.explorer.R;

/**
 * A layout that draws rings spreading out from its centre behind its children, while the ripple
 * animation runs.
 */
public class RippleAnimation extends RelativeLayout {

    private static final int RINGS = 3;
    private static final long DURATION_MILLIS = 3000;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ValueAnimator animator;
    private float phase = 0f;

    public RippleAnimation(Context context) {
        this(context, null);
    }

    public RippleAnimation(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A ViewGroup skips its own onDraw by default; without this no rings would appear.
        setWillNotDraw(false);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(ContextCompat.getColor(context, R.color.colorPrimary));
    }

    public void startRippleAnimation() {
        // Returning here keeps repeated starts from stacking several animators.
        if (animator != null && animator.isRunning()) {
            return;
        }
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(DURATION_MILLIS);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                phase = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    /**
     * The ring's radius, as a share of the largest, at the given point (0 to 1) of its run.
     */
    protected float radiusFraction(float progress) {
        return progress;
    }

    @Override
    protected void onDetachedFromWindow() {
        if (animator != null) {
            animator.cancel();
            // Dropping the animator is what makes onDraw stop drawing rings.
            animator = null;
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (animator == null) {
            return;
        }
        float maxRadius = Math.min(getWidth(), getHeight()) / 2f;
        for (int i = 0; i < RINGS; i++) {
            // With phase 0.5 the rings are at 0.5, 0.833 and 0.167 of their run; at phase 0.8 the
            // second ring wraps to 0.133.
            float fraction = radiusFraction((phase + i / (float) RINGS) % 1f);
            // Alpha goes from 90 at fraction 0 down to 0 at fraction 1; a fraction of 0.5 gives
            // 45.
            paint.setAlpha((int) (90 * (1f - fraction)));
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, maxRadius * fraction, paint);
        }
    }
}
