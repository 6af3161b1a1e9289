/*
 * Produces a Bitmap for a track's art. It reads the file's embedded picture with
 * MediaMetadataRetriever and otherwise decodes the bundled default drawable, and the retriever is
 * released on every path.
 */
package com.fenrito.filehandler.artwork;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;

import com.fenrito.filehandler.R;

import java.io.IOException;

/**
 * Album art of a track: the picture embedded in the file, or the default art.
 */
public class AlbumArtLoader {

    public static Bitmap getDefaultArt(Context context) {
        return BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_music_player);
    }

    public static Bitmap getArt(Context context, String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An unreadable path throws a RuntimeException, such as IllegalArgumentException,
            // which is caught below.
            retriever.setDataSource(path);
            byte[] picture = retriever.getEmbeddedPicture();
            if (picture != null) {
                // Returned as decoded, which is null if the embedded bytes are not an image.
                return BitmapFactory.decodeByteArray(picture, 0, picture.length);
            }
        } catch (RuntimeException e) {
            // not a readable media file: the default art is shown
        } finally {
            // release is declared to throw IOException in the SDK this compiles against, so it
            // needs its own try.
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return getDefaultArt(context);
    }
}
