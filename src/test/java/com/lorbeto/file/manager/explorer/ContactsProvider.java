/*
 * Serves contact rows from one in-memory SQLite table built in onCreate. Inserts add rows to it,
 * and queries run the caller's projection, selection, arguments and sort order directly as SQL
 * against it, whatever the Uri. getType, delete and update change nothing.
 */
package com.lorbeto.file.manager.explorer;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Host stand-in for the device's contacts provider (authority "com.android.contacts"), which
 * Robolectric lacks: the phone numbers the test inserts (display_name and data1, the number) are
 * kept in an in-memory SQLite table, so the picker's selection and sort order run as SQL.
 * Register it with {@code Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts")}.
 */
public class ContactsProvider extends ContentProvider {

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        // A null path makes the database in-memory, so rows last only as long as this provider.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE phones (_id INTEGER PRIMARY KEY, display_name TEXT, data1 TEXT)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return db.query("phones", projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The returned Uri carries the new row id; SQLiteDatabase.insert gives -1 when the insert
        // fails.
        return ContentUris.withAppendedId(uri, db.insert("phones", null, values));
    }

    @Override
    public String getType(Uri uri) {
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
