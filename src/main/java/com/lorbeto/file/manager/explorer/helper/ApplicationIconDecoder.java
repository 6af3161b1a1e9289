/*
 * Glide decoder that turns an App into a Drawable icon read from the package archive at the App's
 * path. decode points the parsed application info's source dirs at that path so loadIcon can read
 * the archive's resources. Any exception in that step falls back to the bundled APK icon tinted
 * with an app color. The icon is wrapped in a resource whose size is the bitmap's byte size, and
 * getId keys Glide's cache by the package passed to the constructor.
 */
package com.lorbeto.file.manager.explorer.helper;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.load.ResourceDecoder;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.resource.drawable.DrawableResource;
import com.bumptech.glide.util.Util;
import com.lorbeto.file.manager.explorer.R;

import java.io.IOException;

class ApplicationIconDecoder implements ResourceDecoder<App, Drawable> {
    private final Context context;
    private final String mPkg;

    public ApplicationIconDecoder(Context context, String pkg) {
        this.context = context;
        mPkg = pkg;
    }

    @Override
    public Resource<Drawable> decode(App source, int width, int height) throws IOException {
        Drawable icon = null;
        PackageInfo pi;
        try {
            pi = context.getPackageManager().getPackageArchiveInfo(source.path, 0);
            pi.applicationInfo.sourceDir = source.path;
            pi.applicationInfo.publicSourceDir = source.path;
            icon = pi.applicationInfo.loadIcon(context.getPackageManager());
        } catch (Exception e) {
            icon = context.getResources().getDrawable(R.drawable.ic_apk);
            icon.setColorFilter(context.getResources().getColor(R.color.color_4), PorterDuff.Mode.SRC_ATOP);
        }
        return new DrawableResource<Drawable>(icon) {
            @Override
            public int getSize() {
                // Drawables that are not bitmaps report size 1, so the cache still counts them.
                return drawable instanceof BitmapDrawable
                        ? Util.getBitmapByteSize(((BitmapDrawable) drawable).getBitmap()) : 1;
            }

            @Override
            public void recycle() {
            }
        };
    }

    @Override
    public String getId() {
        return "ApplicationIconDecoder_" + mPkg;
    }
}
