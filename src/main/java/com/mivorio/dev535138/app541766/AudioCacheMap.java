package com.mivorio.dev535138.app541766;

import android.os.Environment;

import java.io.File;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache's entries, by track URI, and the folder that holds the downloaded files.
 */
public class AudioCacheMap {
    public interface CacheEventListener {
        void onFileDeleted(String uri, String filePath, boolean deleted);
    }

    /** Stands for no map; the service replaces it before it adds entries. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public CacheEventListener eventListener;
    public CacheStatusListener statusListener;
    /** The entries by URI, as the cache file stores them. */
    final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(CacheEventListener eventListener) {
        this.eventListener = eventListener;
    }

    public String getCachePath() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/audio").getPath();
    }

    /**
     * A file name for the URI's download, unique to the URI, with the URI's extension.
     */
    public String createCacheName(String uri) {
        String last = uri.substring(uri.lastIndexOf('/') + 1);
        int dot = last.lastIndexOf('.');
        String extension = dot > 0 && last.length() - dot <= 5 ? last.substring(dot) : "";
        return UUID.nameUUIDFromBytes(uri.getBytes()) + extension;
    }

    /**
     * The path in the cache folder of a URI's file, or of a file name the screens read from a
     * CacheItem; "" for a URI with no file.
     */
    public String getFilePath(String uriOrName) {
        CacheItem item = uriOrName == null ? null : items.get(uriOrName);
        String name = item != null ? item.fileName : uriOrName;
        return name == null || name.isEmpty() ? "" : new File(getCachePath(), name).getPath();
    }

    public boolean hasItem(String uri) {
        return uri != null && items.containsKey(uri);
    }

    public CacheItem getItem(String uri) {
        CacheItem item = uri == null ? null : items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.CacheState getStatus(String uri) {
        return getItem(uri).state;
    }

    public boolean isDownloaded(String uri) {
        return getItem(uri).retained;
    }

    public void setCacheName(String uri, String name) {
        itemFor(uri).fileName = name;
    }

    public void setDownloaded(String uri, boolean downloaded) {
        itemFor(uri).retained = downloaded;
    }

    public void setProgress(String uri, int progress) {
        itemFor(uri).progress = progress;
    }

    public void setStatus(String uri, CacheItem.CacheState state) {
        itemFor(uri).state = state;
        CacheStatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(uri, state);
        }
    }

    /**
     * Takes over the other map's entries; they replace this map's entries for the same URIs.
     */
    public void mergeFrom(AudioCacheMap other) {
        items.putAll(other.items);
    }

    private CacheItem itemFor(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }
}
