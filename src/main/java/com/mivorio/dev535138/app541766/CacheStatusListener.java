package com.mivorio.dev535138.app541766;

/**
 * Told of every cache state change of an AudioCacheMap entry.
 */
public interface CacheStatusListener {
    void onStatusChanged(String uri, CacheItem.CacheState state);
}
