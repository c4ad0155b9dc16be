package com.mivorio.dev535138.app541766;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * A background fetch of a track's info for the track info dialog: StreamInfoTask for a live
 * stream, AssetInfoTask and RemoteInfoTask for a file's tags.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /**
     * Reads the tags of the retriever's file; missing tags are empty.
     */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        info.duration = tag(retriever, MediaMetadataRetriever.METADATA_KEY_DURATION);
        return info;
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }
}
