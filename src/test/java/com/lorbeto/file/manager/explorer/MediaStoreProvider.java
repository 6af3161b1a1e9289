/*
 * Answers every query from a fresh in-memory SQLite table. The files now under external storage
 * are walked recursively into it, the Uri's path narrows the rows to one media type, and the
 * caller's selection and sort order run as SQL. The rows are copied out so the database can be
 * closed before returning. The result is tied to the queried Uri, so a notifyChange on that Uri
 * makes loaders query again. Inserts, updates and deletes change nothing.
 */
package com.lorbeto.file.manager.explorer;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore.Files.FileColumns;
import android.webkit.MimeTypeMap;

import com.lorbeto.file.manager.explorer.helper.Util;

import java.io.File;
import java.util.Locale;

/**
 * Host stand-in for the device's MediaStore (authority "media"), which Robolectric lacks: every
 * query is answered from the files really present under the external storage folder at that
 * moment, through an in-memory SQLite table, so selections and sort orders run as SQL.
 * Register it with {@code Robolectric.setupContentProvider(MediaStoreProvider.class, "media")}.
 */
public class MediaStoreProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The table is built anew for each query, so a file a test makes or removes shows in the
        // next query without any rescan.
        SQLiteDatabase db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, _data TEXT, _display_name TEXT, title TEXT,"
                + " mime_type TEXT, media_type INTEGER, date_added INTEGER, date_modified INTEGER, _size INTEGER,"
                + " album_id INTEGER, album TEXT, artist TEXT, duration INTEGER, bucket_display_name TEXT)");
        // Only the external volume is filled; any other volume yields an empty result.
        if (uri.getPathSegments().size() > 0 && "external".equals(uri.getPathSegments().get(0))) {
            add(db, Environment.getExternalStorageDirectory());
        }
        String path = uri.getPath();
        // For example, .../external/images/media contains /images/ and keeps only image rows. The
        // files Uri matches none of the three, so the caller's selection applies alone.
        int mediaType = path.contains("/images/") ? FileColumns.MEDIA_TYPE_IMAGE : path.contains("/audio/") ? FileColumns.MEDIA_TYPE_AUDIO : path.contains("/video/") ? FileColumns.MEDIA_TYPE_VIDEO : -1;
        // The caller's selection is put in brackets so that an OR inside it cannot escape the
        // media-type filter.
        String where = mediaType < 0 ? selection : "media_type = " + mediaType
                + (selection == null || selection.isEmpty() ? "" : " AND (" + selection + ")");
        Cursor cursor = db.query("files", projection, where, selectionArgs, null, null, sortOrder);
        // Integer values are copied as Long and all others as String, with SQL NULL read back as
        // null.
        MatrixCursor result = new MatrixCursor(cursor.getColumnNames());
        while (cursor.moveToNext()) {
            Object[] row = new Object[cursor.getColumnCount()];
            for (int i = 0; i < row.length; i++) {
                row[i] = cursor.getType(i) == Cursor.FIELD_TYPE_INTEGER ? (Object) cursor.getLong(i) : cursor.getString(i);
            }
            result.addRow(row);
        }
        cursor.close();
        db.close();
        result.setNotificationUri(getContext().getContentResolver(), uri);
        return result;
    }

    private void add(SQLiteDatabase db, File dir) {
        File[] files = dir.listFiles();
        // listFiles gives null for a missing or unreadable folder, which then adds nothing.
        if (files == null) return;
        for (File file : files) {
            String ext = Util.getExtFromFileName(file.getName()).toLowerCase(Locale.US);
            // Folders get no mime type and MEDIA_TYPE_NONE. Files are mapped by their lower-cased
            // extension, with Locale.US avoiding locale-specific case rules.
            String mime = file.isDirectory() ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
            AppConfig.FileType type = Util.getFileType(ext);
            ContentValues row = new ContentValues();
            row.put("_data", file.getAbsolutePath());
            row.put("_display_name", file.getName());
            row.put("title", file.getName());
            row.put("mime_type", mime);
            row.put("media_type", file.isDirectory() ? FileColumns.MEDIA_TYPE_NONE : type == AppConfig.FileType.IMAGE ? FileColumns.MEDIA_TYPE_IMAGE
                    : type == AppConfig.FileType.AUDIO ? FileColumns.MEDIA_TYPE_AUDIO : type == AppConfig.FileType.VIDEO ? FileColumns.MEDIA_TYPE_VIDEO : FileColumns.MEDIA_TYPE_NONE);
            // MediaStore dates are in seconds, so a lastModified of 5500 ms is stored as 5.
            row.put("date_added", file.lastModified() / 1000);
            row.put("date_modified", file.lastModified() / 1000);
            row.put("_size", file.length());
            // album_id and duration are always 0, and album and artist stay null; the bucket is
            // the name of the parent folder.
            row.put("album_id", 0);
            row.put("duration", 0);
            row.put("bucket_display_name", dir.getName());
            db.insert("files", null, row);
            if (file.isDirectory()) {
                // A folder's row is inserted before the rows of its contents.
                add(db, file);
            }
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
