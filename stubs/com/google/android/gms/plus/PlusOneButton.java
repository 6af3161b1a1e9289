/*
 * Stand-in for Google Play Services' PlusOneButton (sign-in services are not rebuilt): an empty view.
 */
package com.google.android.gms.plus;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class PlusOneButton extends FrameLayout {

    public PlusOneButton(Context context) {
        super(context);
    }

    public PlusOneButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Empty here; Play Services sets the button's URL and request code.
     */
    public void initialize(String url, int activityRequestCode) {
    }
}
