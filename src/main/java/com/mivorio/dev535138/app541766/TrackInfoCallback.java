package com.mivorio.dev535138.app541766;

/**
 * Receives the tags that AssetInfoTask or RemoteInfoTask read from a file.
 */
public interface TrackInfoCallback {
    /**
     * @param info The file's tags, null if they couldn't be read.
     */
    void onTrackInfo(TrackInfo info);
}
