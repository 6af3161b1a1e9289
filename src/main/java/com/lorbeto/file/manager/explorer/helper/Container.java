/*
 * Pairs an activity with an image view so both travel as one value.
 */
package com.lorbeto.file.manager.explorer.helper;

import android.app.Activity;
import android.widget.ImageView;

public class Container {
    public Activity act = null;
    public ImageView img = null;

    public Container(Activity act, ImageView img) {
        this.act = act;
        this.img = img;
    }
}
