/*
 * Type decides how the player opens the uri, and getFileName gives the cache the last part of a
 * file name it builds. The parcel form carries every field, with the type by its enum name, so an
 * item can travel in an Intent or Bundle. Album, artist and year are the only mutable fields,
 * filled in after construction.
 */
package com.welbelio.songs.lasthits;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The uri is a path in the app's assets, a local file, or a remote
 * address; the type says which, and whether a remote one is a live stream.
 */
public class AudioItem implements Parcelable {

    public enum Type {
        ASSET, FILE, REMOTE, LIVE;

        public boolean isLiveStream() {
            return this == LIVE;
        }

        /**
         * The type named in a playlist's track_types array ("asset", "file", "remote", "live").
         */
        static Type fromName(String name) {
            // Trimmed and upper-cased in Locale.US, so " live " gives LIVE whatever the device
            // language; a name that is none of the four throws IllegalArgumentException.
            return valueOf(name.trim().toUpperCase(java.util.Locale.US));
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.FILE);

    public final String uri;
    public final String title;
    public final String description;
    public final Type type;
    public String album;
    public String artist;
    public String year;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /**
     * Goes by the uri's scheme, not by type: a LIVE item with an http address counts as remote.
     */
    public boolean isRemote() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /**
     * Only a remote address means something to whoever the track is shared with.
     */
    public boolean shouldShareUri() {
        return isRemote();
    }

    /**
     * The last path segment of a uri, without its query. For example,
     * "http://host/songs/a.mp3?x=1" gives "a.mp3".
     */
    public static String getFileName(String uri) {
        // A uri without '/' comes back whole, since lastIndexOf gives -1 and the cut starts at 0;
        // one ending in '/' gives "".
        String path = uri;
        int query = path.indexOf('?');
        if (query >= 0) {
            path = path.substring(0, query);
        }
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public static boolean same(AudioItem a, AudioItem b) {
        return ObjectUtils.equal(a, b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The order of writes here must match the reads in createFromParcel.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(type.name());
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Arguments are evaluated left to right, so the three strings come back as uri, title
            // and description in the order written.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), Type.valueOf(in.readString()));
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
