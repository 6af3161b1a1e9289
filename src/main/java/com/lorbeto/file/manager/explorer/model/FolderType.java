/*
 * Group record whose identity is type, date and parent folder only; id, lastModified and files
 * play no part, so a set or map lookup finds the same group however many files it has gathered.
 */
package com.lorbeto.file.manager.explorer.model;

import com.lorbeto.file.manager.explorer.AppConfig;

import java.util.ArrayList;

/**
 * A group of a category or picker list: the items of one type in one folder on one day (date), or
 * a titled group such as the apps. lastModified holds the last item's modification time.
 */
public class FolderType {

    public long id;
    public AppConfig.FileType type;
    public long lastModified;
    public String parent;
    public String date;
    public ArrayList<SendItem> files = new ArrayList<>();

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof FolderType)) return false;
        FolderType t = (FolderType) o;
        // Type is an enum, so == is enough; a null date or parent matches only another null.
        return type == t.type && same(date, t.date) && same(parent, t.parent);
    }

    private static boolean same(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int hashCode() {
        // Type is left out of the hash, which stays consistent with equals because equal groups
        // share date and parent; groups that differ only by type land in the same bucket.
        return (date == null ? 0 : date.hashCode()) * 31 + (parent == null ? 0 : parent.hashCode());
    }

    @Override
    public String toString() {
        return "FolderType{" + id + " " + type + " " + date + " " + parent + " " + files.size() + " files}";
    }
}
