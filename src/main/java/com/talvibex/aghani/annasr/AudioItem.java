/*
 * Describes one playable track and the rules on its uri: whether it can be shared or downloaded,
 * and when two items are the same track. It is Parcelable so it can travel in intents and bundles;
 * the parcel holds all seven fields in a fixed order.
 */
package com.talvibex.aghani.annasr;

import android.os.Parcel;
import android.os.Parcelable;

/** One track of a playlist. */
public class AudioItem implements Parcelable {

    /** Where a track comes from; R.array.*_track_types holds these names. */
    public enum Type {
        ASSET,
        REMOTE_FILE,
        LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    /**
     * One shared instance is returned by empty(); because its fields are package-visible, changing
     * them changes the empty item for every caller.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.REMOTE_FILE);

    String title;
    String artist = "";
    String album = "";
    String year = "";
    /** A file name in the playlist's asset folder for an ASSET, otherwise a URL. */
    String uri;
    String description;
    Type type;

    public AudioItem(String title, String uri, String description, Type type) {
        this.title = title;
        this.uri = uri;
        this.description = description;
        this.type = type;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /** A remote file can be downloaded into the cache; assets and live streams cannot. */
    public boolean isDownloadable() {
        return type == Type.REMOTE_FILE && hasShareableUri();
    }

    /** Only a web address means something to whoever the track is shared with. */
    public boolean hasShareableUri() {
        return !isAsset() && uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /** The same track when both exist and their uris match, ignoring case and a trailing slash. */
    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        return a != null && b != null && normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    /** The uri trimmed and without a trailing slash; "" for null. */
    public static String normalizeUri(String uri) {
        String result = uri != null ? uri.trim() : "";
        // Loops so that every trailing slash is removed: "a//" becomes "a".
        while (result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        // Compares every field exactly, while isSameTrack compares only normalised uris. Two equal
        // items therefore always have equal uris.
        return ObjectUtils.equal(title, other.title) && ObjectUtils.equal(artist, other.artist)
                && ObjectUtils.equal(album, other.album) && ObjectUtils.equal(year, other.year)
                && ObjectUtils.equal(uri, other.uri) && ObjectUtils.equal(description, other.description)
                && type == other.type;
    }

    @Override
    public int hashCode() {
        // Hashes the normalised, lower-cased uri, so items that are equal, having identical uris,
        // always hash alike.
        return normalizeUri(uri).toLowerCase().hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(uri);
        dest.writeString(description);
        // The type is written by enum name, and createFromParcel reads it back with valueOf.
        dest.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Reads must follow the write order. The constructor's arguments are evaluated left to
            // right, reading uri, description and type in the order they were written.
            String title = in.readString();
            String artist = in.readString();
            String album = in.readString();
            String year = in.readString();
            AudioItem item = new AudioItem(title, in.readString(), in.readString(), Type.valueOf(in.readString()));
            // The constructor does not take artist, album and year, so they are set after
            // creation.
            item.artist = artist;
            item.album = album;
            item.year = year;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
