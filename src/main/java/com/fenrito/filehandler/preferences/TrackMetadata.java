/*
 * Gives a display title for an audio file: the embedded title tag when it is present and
 * non-empty, otherwise the file's name, such as "song.mp3". The retriever is released before
 * returning in every case.
 */
package com.fenrito.filehandler.preferences;

import android.media.MediaMetadataRetriever;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;

/**
 * Reads a track's tags.
 */
public class TrackMetadata {

    /**
     * The title tag, or the file name when the file has none or cannot be read.
     */
    public static String getTitle(File file) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // setDataSource throws a RuntimeException for an unreadable path, and control falls
            // through to the file name.
            retriever.setDataSource(file.getAbsolutePath());
            String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            // A null or empty tag counts as missing.
            if (!TextUtils.isEmpty(title)) {
                return title;
            }
        } catch (RuntimeException e) {
            // unreadable tags: the file name is used
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return file.getName();
    }
}
