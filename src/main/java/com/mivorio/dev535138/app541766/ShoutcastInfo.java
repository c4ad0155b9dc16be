package com.mivorio.dev535138.app541766;

/**
 * A stream's status as its Shoutcast server reports it on its status page (/7.html).
 */
public class ShoutcastInfo {
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    public int currentListeners;
    /** 1 while the stream is up, 0 when it is down. */
    public int status;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    /** In kbit/s. */
    public int bitrate;
    public String songTitle = "";

    /**
     * The info of a stream that reported none.
     */
    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
