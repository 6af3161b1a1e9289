/*
 * Replaces MediaScannerConnection.scanFile so that completion is reported synchronously, on the
 * calling thread, once for each path in the given order; the mime types and context are ignored.
 */
package com.lorbeto.file.manager.explorer;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;

/**
 * Stand-in for the media scanner, which Robolectric lacks (its own shadow never calls back): each
 * file given to scanFile is reported scanned at once, with its file Uri. Use it with
 * {@code @Config(shadows = MediaScannerShadow.class)}.
 */
@Implements(MediaScannerConnection.class)
public class MediaScannerShadow {

    @Implementation
    protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                                   MediaScannerConnection.OnScanCompletedListener callback) {
        for (String path : paths) {
            // Nothing is reported when no callback is given.
            if (callback != null) callback.onScanCompleted(path, Uri.fromFile(new File(path)));
        }
    }
}
