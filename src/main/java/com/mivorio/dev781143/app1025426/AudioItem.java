/*
 * Holds one track. It is written to a Parcel as a string array of seven fields in a fixed order,
 * and CREATOR rebuilds it from the same positions. Tracks are compared by file alone, so title and
 * the other fields don't count. TrackType decides how a track is played and cached: only REMOTE is
 * cacheable, REMOTE and STREAM are remote, and only STREAM is a live stream.
 */
package com.mivorio.dev781143.app1025426;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. file is the asset's name under the playlist's folder, or the url of a
 * remote file or live stream; it is also the track's key in the download cache.
 */
public final class AudioItem implements Parcelable {

    public enum TrackType {
        ASSET, REMOTE, STREAM, FEED;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /** The type names of the track arrays: asset, remote, stream, feed. */
        static TrackType of(String name) {
            // Trims and upper-cases the name, so " stream " gives STREAM; an unknown name throws
            // IllegalArgumentException.
            return valueOf(name.trim().toUpperCase());
        }
    }

    public String title = "";
    public String description = "";
    public String album = "";
    public String artist = "";
    public String year = "";
    public String file = "";
    public TrackType type = TrackType.ASSET;

    public AudioItem(String title, String description, String file, TrackType type) {
        this.title = title;
        this.description = description;
        this.file = file;
        this.type = type;
    }

    public static AudioItem empty() {
        return new AudioItem("", "", "", TrackType.ASSET);
    }

    /** Remote files can be downloaded into the cache; live streams and assets can't. */
    public boolean isCacheable() {
        return type == TrackType.REMOTE;
    }

    public boolean isRemote() {
        return type == TrackType.REMOTE || type == TrackType.STREAM;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** The same track: the same file. */
    public boolean matches(AudioItem other) {
        // A null other never matches.
        return other != null && file.equals(other.file);
    }

    public static boolean same(AudioItem a, AudioItem b) {
        // Two nulls count as the same; a null and a non-null never do.
        return a == null ? b == null : a.matches(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The order is title, description, album, artist, year, file, type name; createFromParcel
        // reads the same indices.
        out.writeStringArray(new String[] {title, description, album, artist, year, file, type.name()});
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String[] v = in.createStringArray();
            // The constructor takes file and type from positions 5 and 6; album, artist and year
            // are set afterwards.
            AudioItem item = new AudioItem(v[0], v[1], v[5], TrackType.valueOf(v[6]));
            item.album = v[2];
            item.artist = v[3];
            item.year = v[4];
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
