/*
 * A value object passed between screens and AudioService by Parcel. Two items count as the same
 * track when uri and title match. The form of the uri decides whether an item is treated as an
 * asset, a web address or cacheable.
 */
package com.Welvotec.myapp;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The uri is either a file name in the playlist's asset folder or a web
 * address (a remote file or a live stream).
 */
public class AudioItem implements Parcelable {
    /**
     * Each string field starts non-null, and the constructor turns null arguments into empty
     * strings, so the string tests below never meet null from it.
     */
    public String title = "";
    public String description = "";
    public String uri = "";
    public String artist = "";
    public String album = "";
    public String year = "";
    public PlaybackType playbackType = PlaybackType.FILE;

    public AudioItem(String uri, String title, String description, PlaybackType playbackType) {
        this.uri = (uri != null) ? uri : "";
        this.title = (title != null) ? title : "";
        this.description = (description != null) ? description : "";
        // playbackType is not null-checked, so callers must pass one: isCacheable and
        // writeToParcel dereference it.
        this.playbackType = playbackType;
    }

    /**
     * An item that is no track: it matches no playlist entry.
     */
    public static AudioItem empty() {
        return new AudioItem("", "", "", PlaybackType.FILE);
    }

    /**
     * Null-safe: two nulls are the same, a null and an item are not.
     */
    public static boolean areSame(AudioItem a, AudioItem b) {
        // For example areSame(null, null) is true, areSame(null, x) is false, and areSame(x, null)
        // is false through isSameTrack.
        return (a == null) ? (b == null) : a.isSameTrack(b);
    }

    public boolean isSameTrack(AudioItem other) {
        // Description, type and tags are ignored, so one URL listed under two titles counts as two
        // tracks.
        return (other != null) && uri.equals(other.uri) && title.equals(other.title);
    }

    /** True for a web address, which can be shared. */
    public boolean hasWebUrl() {
        return uri.startsWith("http://") || uri.startsWith("https://");
    }

    /** True for a file in the playlist's asset folder. */
    public boolean isAsset() {
        return !uri.isEmpty() && !uri.contains("://");
    }

    /** A remote file can be downloaded for offline play; a live stream cannot. */
    public boolean isCacheable() {
        return hasWebUrl() && !playbackType.isLiveStream();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The order must match createFromParcel exactly: uri, title, description, type name, then
        // the three tags.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(playbackType.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the three reads come back as uri, title
            // and description, matching the writes.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                PlaybackType.valueOf(in.readString()));
            // The tags are set after construction because the constructor does not take them.
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
