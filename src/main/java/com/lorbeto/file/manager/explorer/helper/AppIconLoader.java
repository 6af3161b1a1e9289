/*
 * Loads an APK's icon into an ImageView through Glide's custom-model pipeline. AppModelLoader
 * passes the App straight through as its own data. ApplicationIconDecoder, built with the app's
 * package name, turns that data into a Drawable, and the placeholder shows until the decode
 * finishes.
 */
package com.lorbeto.file.manager.explorer.helper;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.model.ModelLoader;
import com.lorbeto.file.manager.explorer.R;

/**
 * Shows the icon of an APK file through Glide, decoded by ApplicationIconDecoder. Icons are kept
 * in Glide's memory cache only, since a Drawable cannot go to its disk cache.
 */
public class AppIconLoader {

    /**
     * Each call builds a new decoder bound to app.packgeName, so the icon decoded is always that
     * of the App passed in.
     */
    public static void display(ImageView image, App app) {
        Context context = image.getContext();
        Glide.with(context)
                .using(new AppModelLoader(), App.class)
                .from(App.class)
                .as(Drawable.class)
                .decoder(new ApplicationIconDecoder(context, app.packgeName))
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .placeholder(R.drawable.ic_apk)
                .load(app)
                .into(image);
    }

    /**
     * Hands the App itself to the decoder; there is nothing to fetch.
     */
    private static class AppModelLoader implements ModelLoader<App, App> {
        @Override
        public DataFetcher<App> getResourceFetcher(final App model, int width, int height) {
            return new DataFetcher<App>() {
                @Override
                public App loadData(Priority priority) {
                    return model;
                }

                @Override
                public void cleanup() {
                }

                @Override
                public String getId() {
                    // Glide uses this id in its cache key, so two App objects with the same path
                    // share one cached icon.
                    return model.path;
                }

                @Override
                public void cancel() {
                }
            };
        }
    }
}
