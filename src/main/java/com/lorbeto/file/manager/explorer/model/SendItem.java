/*
 * Parcelable value for one chosen item, with file, app and contact fields in a single shape;
 * fields a kind doesn't use stay null or 0. The parcel constructor reads fields in exactly the
 * order writeToParcel writes them, so the two must change together. The type enum travels as its
 * getValue number, with -1 standing for null. Equality and hash cover every field, so two items
 * match only when all of them agree.
 */
package com.lorbeto.file.manager.explorer.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.lorbeto.file.manager.explorer.AppConfig;

/**
 * One thing picked to send or share: a file, an app (its APK under url), or a contact.
 */
public class SendItem implements Parcelable {

    private long id;
    private String name;
    private String path;
    private String url;
    private long data;
    private AppConfig.FileType type;
    private String contactName;
    private String contactNumber;

    public SendItem() {
    }

    /**
     * Mirror of writeToParcel: the order id, name, path, url, data, type, contactName,
     * contactNumber must match the write order field for field, or every later field is read with
     * a shifted value.
     */
    protected SendItem(Parcel in) {
        id = in.readLong();
        name = in.readString();
        path = in.readString();
        url = in.readString();
        data = in.readLong();
        int t = in.readInt();
        // -1 restores a null type; any other number goes back through FileType.fromInt, the
        // counterpart of the getValue used when writing.
        type = t < 0 ? null : AppConfig.FileType.fromInt(t);
        contactName = in.readString();
        contactNumber = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(name);
        dest.writeString(path);
        dest.writeString(url);
        dest.writeLong(data);
        // The getValue number is written, not the ordinal; for example, a null type writes -1,
        // which the constructor reads back as null.
        dest.writeInt(type == null ? -1 : type.getValue());
        dest.writeString(contactName);
        dest.writeString(contactNumber);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android looks up this static CREATOR field by name to rebuild SendItem objects and arrays
     * from a Parcel.
     */
    public static final Creator<SendItem> CREATOR = new Creator<SendItem>() {
        @Override
        public SendItem createFromParcel(Parcel in) {
            return new SendItem(in);
        }

        @Override
        public SendItem[] newArray(int size) {
            return new SendItem[size];
        }
    };

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * The size in bytes of an app's APK.
     */
    public long getData() {
        return data;
    }

    public void setData(long data) {
        this.data = data;
    }

    public AppConfig.FileType getType() {
        return type;
    }

    public void setType(AppConfig.FileType type) {
        this.type = type;
    }

    public String getContactName() {
        return contactName;
    }

    public void setContactName(String contactName) {
        this.contactName = contactName;
    }

    public String getContactNumber() {
        return contactNumber;
    }

    public void setContactNumber(String contactNumber) {
        this.contactNumber = contactNumber;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SendItem)) return false;
        SendItem that = (SendItem) o;
        // Every field counts, so two items with the same path but different ids are different
        // items; type compares by identity because it is an enum.
        return id == that.id && data == that.data && type == that.type
                && same(name, that.name) && same(path, that.path) && same(url, that.url)
                && same(contactName, that.contactName) && same(contactNumber, that.contactNumber);
    }

    @Override
    public int hashCode() {
        // Arrays.hashCode runs over the same fields as equals, with the longs boxed and null
        // entries hashing as 0, so equal items always get equal hashes.
        return java.util.Arrays.hashCode(new Object[]{id, name, path, url, data, type, contactName, contactNumber});
    }

    private static boolean same(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public String toString() {
        return "SendItem{" + type + " " + name + " " + path + "}";
    }
}
