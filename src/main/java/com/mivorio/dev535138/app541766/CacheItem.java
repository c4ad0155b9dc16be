package com.mivorio.dev535138.app541766;

/**
 * What the audio cache holds for one track URI.
 */
public class CacheItem {
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, PAUSED, STREAMING, STOPPED
    }

    private static final CacheItem EMPTY = new CacheItem();

    public CacheState state = CacheState.NONE;
    /** Set while the downloaded file is kept in the cache. */
    public boolean retained;
    /** The file's name in the cache folder. */
    public String fileName = "";
    /** Download progress in percent. */
    public int progress;

    /**
     * The entry of a URI the cache does not hold.
     */
    public static CacheItem empty() {
        return EMPTY;
    }
}
