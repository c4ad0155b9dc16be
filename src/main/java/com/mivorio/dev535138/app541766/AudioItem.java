package com.mivorio.dev535138.app541766;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a live stream, a file on a server or an asset of the app. Asset URIs
 * are paths inside the playlist's folder in the app's assets.
 */
public class AudioItem implements Parcelable {
    /**
     * What a track is, as a station's track_types array names it (in lower case). PLAYLIST and
     * FEED entries are expanded into the tracks they list.
     */
    public enum Type {
        FILE, ASSET, STREAM, PLAYLIST, FEED;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        public boolean isExpandable() {
            return this == PLAYLIST || this == FEED;
        }

        /**
         * Reads a track_types entry. An empty entry takes the type the file's name implies.
         */
        static Type of(String name, String file) {
            if (name != null && name.trim().length() > 0) {
                return valueOf(name.trim().toUpperCase(java.util.Locale.US));
            }
            String lower = file == null ? "" : file.toLowerCase(java.util.Locale.US);
            if (lower.endsWith(".m3u") || lower.endsWith(".pls")) {
                return PLAYLIST;
            }
            if (lower.endsWith(".rss") || lower.endsWith(".xml")) {
                return FEED;
            }
            return lower.startsWith("http:") || lower.startsWith("https:") ? FILE : ASSET;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.FILE);

    public String title;
    public String artist = "";
    public String album = "";
    public String year = "";
    public String uri;
    public String description;
    public String image = "";
    public Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * The item that stands for no track.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == null ? b == null : a.isSameAs(b);
    }

    public boolean isSameAs(AudioItem other) {
        return other != null && type == other.type && equal(uri, other.uri) && equal(title, other.title);
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /**
     * A track on a web server, whose address can be shared.
     */
    public boolean isRemote() {
        return !isAsset() && uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /**
     * A remote file that can be kept in the cache; live streams have no end to download.
     */
    public boolean isDownloadable() {
        return isRemote() && !type.isLiveStream();
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(image);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), Type.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.image = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
