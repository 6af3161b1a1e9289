/*
 * Home timeline group whose identity is type, bucket duration and parent folder; id, date and
 * files play no part, so a set or map lookup matches groups by that key regardless of what they
 * hold.
 */
package com.lorbeto.file.manager.explorer.model;

import com.lorbeto.file.manager.explorer.AppConfig;

import java.util.ArrayList;

/**
 * A group of the home timeline: the recent files of one type in one folder that fall in one age
 * bucket. duration is the bucket's threshold in milliseconds, date its PrettyTime label. Groups
 * sort by age, the newest bucket first.
 */
public class Type implements Comparable<Type> {

    public int id;
    public AppConfig.FileType type;
    public long duration;
    public String parent;
    public String date;
    public ArrayList<String> files = new ArrayList<>();

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Type)) return false;
        Type t = (Type) o;
        return type == t.type && duration == t.duration && (parent == null ? t.parent == null : parent.equals(t.parent));
    }

    @Override
    public int hashCode() {
        // Only the duration, cast to int, goes into the hash; this stays consistent with equals
        // because equal groups share their duration.
        return (int) duration;
    }

    @Override
    public int compareTo(Type other) {
        // Orders by ascending duration, so smaller thresholds come first; groups in different
        // folders or of different types but in the same bucket compare as 0, although equals tells
        // them apart.
        return duration < other.duration ? -1 : (duration == other.duration ? 0 : 1);
    }

    @Override
    public String toString() {
        return "Type{" + id + " " + type + " " + date + " " + parent + " " + files + "}";
    }
}
