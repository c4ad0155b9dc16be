package com.mivorio.dev535138.app541766;

/**
 * The tags read from an audio file.
 */
public class TrackInfo {
    public String title = "";
    public String artist = "";
    public String album = "";
    public String year = "";
    /** Milliseconds; empty when unknown. */
    public String duration = "";
}
