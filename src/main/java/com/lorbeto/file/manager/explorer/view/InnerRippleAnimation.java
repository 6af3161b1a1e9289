/*
 * Runs the ripple in reverse: each ring starts at the largest radius and shrinks to the centre.
 */
package com.lorbeto.file.manager.explorer.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A ripple layout whose rings close in from its edge towards the centre, as if calling what is
 * inside it.
 */
public class InnerRippleAnimation extends RippleAnimation {

    public InnerRippleAnimation(Context context) {
        super(context);
    }

    public InnerRippleAnimation(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected float radiusFraction(float progress) {
        // Since alpha falls as the fraction grows, a ring is invisible at the edge and strongest
        // near the centre.
        return 1f - progress;
    }
}
