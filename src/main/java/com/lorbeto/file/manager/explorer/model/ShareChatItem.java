/*
 * A sharing-session row, kept in the table whose columns DbOpenHelper names and passed between
 * components as a Parcelable. build turns the fields into ContentValues for insert or update,
 * MAPPER reads one cursor row back, and the parcel pair copies the item across Intents or
 * processes. The enum type is stored by ordinal, fileType by getValue, and is_other as 1 or 0, so
 * the two encodings of each field must stay in step. Equality rests only on timestamp, in line
 * with its role as the row key.
 */
package com.lorbeto.file.manager.explorer.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.lorbeto.file.manager.explorer.AppConfig;
import com.lorbeto.file.manager.explorer.db.DbOpenHelper;

import rx.functions.Func1;

/**
 * One row of a sharing session: a message, a file transfer, or a connect, disconnect or hotspot
 * notice. The timestamp identifies it: it is the table's _id, and an item posted again with the
 * same timestamp updates the row.
 */
public class ShareChatItem implements Parcelable {

    public long timestamp;
    public AppConfig.ShareChatItemType type;
    public AppConfig.FileType fileType;
    public String username;
    public String msg;
    public String detail;
    public String path;
    public long size;
    public long duration;
    public int action;
    public String avatar_id;
    public boolean is_other;
    public int progress;

    public ShareChatItem() {
    }

    public ContentValues build() {
        ContentValues values = new ContentValues();
        // The same value fills two columns: ID serves as the row key, while TIMESTAMP is the
        // column MAPPER reads back.
        values.put(DbOpenHelper.ID, timestamp);
        values.put(DbOpenHelper.TIMESTAMP, timestamp);
        // A null type is stored as 0, so MAPPER reads it back as the first ShareChatItemType
        // constant rather than null; the parcel path keeps null apart by writing -1 instead.
        values.put(DbOpenHelper.TYPE, type == null ? 0 : type.ordinal());
        values.put(DbOpenHelper.FILETYPE, fileType == null ? -1 : fileType.getValue());
        values.put(DbOpenHelper.USERNAME, username);
        values.put(DbOpenHelper.MSG, msg);
        values.put(DbOpenHelper.DETAIL, detail);
        values.put(DbOpenHelper.PATH, path);
        values.put(DbOpenHelper.SIZE, size);
        values.put(DbOpenHelper.DURATION, duration);
        values.put(DbOpenHelper.ACTION, action);
        values.put(DbOpenHelper.AVATAR_ID, avatar_id);
        values.put(DbOpenHelper.IS_OTHER, is_other ? 1 : 0);
        values.put(DbOpenHelper.PROGRESS, progress);
        return values;
    }

    public static final Func1<Cursor, ShareChatItem> MAPPER = new Func1<Cursor, ShareChatItem>() {
        @Override
        public ShareChatItem call(Cursor cursor) {
            ShareChatItem item = new ShareChatItem();
            item.timestamp = cursor.getLong(cursor.getColumnIndexOrThrow(DbOpenHelper.TIMESTAMP));
            // Ordinal lookup: reordering or inserting ShareChatItemType constants changes the
            // meaning of rows already stored, and an out-of-range stored number throws
            // ArrayIndexOutOfBoundsException.
            item.type = AppConfig.ShareChatItemType.values()[cursor.getInt(cursor.getColumnIndexOrThrow(DbOpenHelper.TYPE))];
            item.fileType = AppConfig.FileType.fromInt(cursor.getInt(cursor.getColumnIndexOrThrow(DbOpenHelper.FILETYPE)));
            item.username = cursor.getString(cursor.getColumnIndexOrThrow(DbOpenHelper.USERNAME));
            item.msg = cursor.getString(cursor.getColumnIndexOrThrow(DbOpenHelper.MSG));
            item.detail = cursor.getString(cursor.getColumnIndexOrThrow(DbOpenHelper.DETAIL));
            item.path = cursor.getString(cursor.getColumnIndexOrThrow(DbOpenHelper.PATH));
            item.size = cursor.getLong(cursor.getColumnIndexOrThrow(DbOpenHelper.SIZE));
            item.duration = cursor.getLong(cursor.getColumnIndexOrThrow(DbOpenHelper.DURATION));
            item.action = cursor.getInt(cursor.getColumnIndexOrThrow(DbOpenHelper.ACTION));
            item.avatar_id = cursor.getString(cursor.getColumnIndexOrThrow(DbOpenHelper.AVATAR_ID));
            // Only 1 reads as true, matching build, which writes 1 or 0.
            item.is_other = cursor.getInt(cursor.getColumnIndexOrThrow(DbOpenHelper.IS_OTHER)) == 1;
            item.progress = cursor.getInt(cursor.getColumnIndexOrThrow(DbOpenHelper.PROGRESS));
            return item;
        }
    };

    protected ShareChatItem(Parcel in) {
        timestamp = in.readLong();
        int t = in.readInt();
        // The -1 written for a null type restores null; other numbers index the enum by ordinal,
        // as writeToParcel wrote them.
        type = t < 0 ? null : AppConfig.ShareChatItemType.values()[t];
        fileType = AppConfig.FileType.fromInt(in.readInt());
        username = in.readString();
        msg = in.readString();
        detail = in.readString();
        path = in.readString();
        size = in.readLong();
        duration = in.readLong();
        action = in.readInt();
        avatar_id = in.readString();
        // The boolean travels as a byte, and any nonzero byte reads as true.
        is_other = in.readByte() != 0;
        progress = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(timestamp);
        dest.writeInt(type == null ? -1 : type.ordinal());
        dest.writeInt(fileType == null ? -1 : fileType.getValue());
        dest.writeString(username);
        dest.writeString(msg);
        dest.writeString(detail);
        dest.writeString(path);
        dest.writeLong(size);
        dest.writeLong(duration);
        dest.writeInt(action);
        dest.writeString(avatar_id);
        dest.writeByte((byte) (is_other ? 1 : 0));
        dest.writeInt(progress);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ShareChatItem> CREATOR = new Creator<ShareChatItem>() {
        @Override
        public ShareChatItem createFromParcel(Parcel in) {
            return new ShareChatItem(in);
        }

        @Override
        public ShareChatItem[] newArray(int size) {
            return new ShareChatItem[size];
        }
    };

    @Override
    public boolean equals(Object o) {
        // Only timestamp decides equality, so an item carrying new progress or msg but the same
        // timestamp still equals the earlier one.
        return o instanceof ShareChatItem && ((ShareChatItem) o).timestamp == timestamp;
    }

    @Override
    public int hashCode() {
        // Folds the long into an int the way Long.hashCode does; for example, timestamp 2^32+5
        // gives (2^32+5) XOR 1, which casts to 4.
        return (int) (timestamp ^ (timestamp >>> 32));
    }

    @Override
    public String toString() {
        return "ShareChatItem{" + type + " " + fileType + " " + username + " " + msg + " " + path + " " + progress + "%}";
    }
}
