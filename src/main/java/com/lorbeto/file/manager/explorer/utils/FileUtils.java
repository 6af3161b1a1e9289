/*
 * Maps a shared Uri to a File: a content Uri is queried for the MediaStore DATA column, and every
 * other case, including a failed or empty query, falls back to the Uri's own path.
 */
package com.lorbeto.file.manager.explorer.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.lorbeto.file.manager.explorer.AppConfig;

import java.io.File;

/**
 * Turns the Uri of a shared file into the File it stands for.
 */
public class FileUtils {

    /**
     * A file Uri gives its path; a content Uri the path MediaStore (or a provider with the same
     * column) keeps for it. When a provider keeps none, the Uri's own path is used.
     */
    public static File getFile(Context context, Uri uri) {
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            Cursor cursor = null;
            try {
                // The projection asks only for DATA; if the provider throws instead, the catch
                // logs it and the code falls back to the Uri's path.
                cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    int column = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                    // getColumnIndex gives -1 when the column is absent, and a null value also
                    // falls through to the Uri path.
                    if (column >= 0 && cursor.getString(column) != null) {
                        return new File(cursor.getString(column));
                    }
                }
            } catch (Exception e) {
                AppConfig.log("getFile " + uri + " " + e);
            } finally {
                if (cursor != null) {
                    // Closing in finally releases the cursor on the early-return path too.
                    cursor.close();
                }
            }
        }
        return new File(uri.getPath());
    }
}
