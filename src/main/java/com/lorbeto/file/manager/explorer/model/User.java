/*
 * Parcelable record of a session peer that is identified only by ip: username, avatar_id and state
 * don't affect equals or hashCode, so a peer seen again with a new name or state matches its
 * earlier entry. writeToParcel and the parcel constructor must keep the same field order.
 */
package com.lorbeto.file.manager.explorer.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A phone in a sharing session. Two users are the same phone when their addresses match.
 */
public class User implements Parcelable {

    public String username;
    public String ip;
    public String avatar_id;
    /**
     * 1 once the phone has answered the handshake.
     */
    public int state;

    public User() {
    }

    /**
     * Reads username, ip, avatar_id and state in the order writeToParcel writes them; changing one
     * side alone shifts every later field.
     */
    protected User(Parcel in) {
        username = in.readString();
        ip = in.readString();
        avatar_id = in.readString();
        state = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(username);
        dest.writeString(ip);
        dest.writeString(avatar_id);
        dest.writeInt(state);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<User> CREATOR = new Creator<User>() {
        @Override
        public User createFromParcel(Parcel in) {
            return new User(in);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };

    @Override
    public boolean equals(Object o) {
        // Two users whose ip is null count as equal, and a null ip hashes to 0 below.
        return o instanceof User && (ip == null ? ((User) o).ip == null : ip.equals(((User) o).ip));
    }

    @Override
    public int hashCode() {
        return ip == null ? 0 : ip.hashCode();
    }

    @Override
    public String toString() {
        return "User{" + username + " " + ip + "}";
    }
}
