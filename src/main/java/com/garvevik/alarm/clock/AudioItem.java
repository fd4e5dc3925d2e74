/*
 * Holds one track's address, texts and type, and travels between components as a Parcelable.
 * writeToParcel and the Parcel constructor must keep the same field order, with trackType sent as
 * its enum name. equals compares address, title, description and type exactly, while isSameTrack
 * is a looser, address-only match, used by AudioService to decide whether a request names the
 * sound already loaded.
 */
package com.garvevik.alarm.clock;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.util.ObjectsCompat;

/**
 * One sound of a playlist: an asset file under the playlist folder, or a remote address.
 */
public class AudioItem implements Parcelable {

    public enum TrackType {
        ASSET,
        REMOTE,
        LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    public String uri;
    public String title;
    public String description;
    public String album;
    public String artist;
    public String year;
    /**
     * Must be non-null whenever the item is parcelled, since writeToParcel calls name() on it.
     */
    public TrackType trackType = TrackType.ASSET;

    public AudioItem(String uri, String title, String description, TrackType trackType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    protected AudioItem(Parcel in) {
        uri = in.readString();
        title = in.readString();
        description = in.readString();
        album = in.readString();
        artist = in.readString();
        year = in.readString();
        // Reads the string written last by writeToParcel. valueOf throws IllegalArgumentException
        // for a name that is not in TrackType.
        trackType = TrackType.valueOf(in.readString());
    }

    public static AudioItem empty() {
        return new AudioItem("", "", "", TrackType.ASSET);
    }

    public boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    public boolean isRemote() {
        // LIVE_STREAM counts as remote too, so isCacheable is true for live streams as well.
        return trackType != TrackType.ASSET;
    }

    /**
     * Only remote files can go to the audio cache.
     */
    public boolean isCacheable() {
        return isRemote();
    }

    /**
     * Trims the address and drops a trailing slash, so "http://a/b/ " and "http://a/b" compare
     * equal.
     */
    public static String normalizeUri(String uri) {
        String result = uri.trim();
        if (result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    /**
     * Two items are the same track when both exist and their addresses match after normalizeUri,
     * ignoring case.
     */
    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        return a != null && b != null && a.uri != null && b.uri != null
                && normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        // album, artist and year are left out. hashCode uses uri alone, which stays consistent
        // because equal items have equal uris.
        return ObjectsCompat.equals(uri, other.uri) && ObjectsCompat.equals(title, other.title)
                && ObjectsCompat.equals(description, other.description) && trackType == other.trackType;
    }

    @Override
    public int hashCode() {
        return uri == null ? 0 : uri.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
        dest.writeString(trackType.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
