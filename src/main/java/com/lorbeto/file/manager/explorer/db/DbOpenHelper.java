/*
 * Defines the column names and schema of the chat-item table and hands the file name and version
 * to SQLiteOpenHelper, which runs onCreate only when the database file does not yet exist. The
 * column names are public static fields that query code can share. Because onUpgrade does nothing,
 * a changed CREATE string only reaches newly created databases.
 */
package com.lorbeto.file.manager.explorer.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens lorbeto.db and creates its single chat-item table when the file is first created.
 */
public final class DbOpenHelper extends SQLiteOpenHelper {

    public static String TABLE = "sharechatitemtable";

    public static String ID = "_id";
    public static String TIMESTAMP = "timestamp";
    public static String TYPE = "type";
    public static String FILETYPE = "filetype";
    public static String USERNAME = "username";
    public static String MSG = "msg";
    public static String DETAIL = "detail";
    public static String PATH = "path";
    public static String SIZE = "size";
    public static String DURATION = "duration";
    public static String ACTION = "action";
    public static String AVATAR_ID = "avatar_id";
    public static String IS_OTHER = "is_other";
    public static String PROGRESS = "progress";

    /**
     * The INTEGER PRIMARY KEY column aliases SQLite's rowid, so an insert without an id gets one
     * assigned. Timestamp, type and filetype must be given, and progress defaults to 0.
     */
    private static final String CREATE_SHARE_CHAT_TABLE
            = "CREATE TABLE " + TABLE + "("
            + ID + " INTEGER NOT NULL PRIMARY KEY,"
            + TIMESTAMP + " INTEGER NOT NULL,"
            + TYPE + " INTEGER NOT NULL,"
            + FILETYPE + " INTEGER NOT NULL,"
            + USERNAME + " TEXT,"
            + MSG + " TEXT,"
            + DETAIL + " TEXT,"
            + PATH + " TEXT,"
            + SIZE + " INTEGER,"
            + DURATION + " INTEGER,"
            + ACTION + " INTEGER,"
            + AVATAR_ID + " TEXT,"
            + IS_OTHER + " INTEGER,"
            + PROGRESS + " INTEGER DEFAULT 0)";


    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on existing databases, and onUpgrade
     * currently changes nothing.
     */
    private static final int VERSION = 1;

    public DbOpenHelper(Context context) {
        super(context, "lorbeto.db", null, VERSION);
    }


    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_SHARE_CHAT_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

    }
}
