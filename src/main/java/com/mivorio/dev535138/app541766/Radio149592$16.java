/*
 * Handles a track-info result: it closes dialog 3, clears the pending task and item, fills the
 * track fields from the item and the result, resets the scroll position and opens dialog 2.
 */
package com.mivorio.dev535138.app541766;

final class Radio149592$16 implements TrackInfoCallback {
    Radio149592$16(Radio149592 radio149592, AudioItem audioItem) {
        super();
        outer = radio149592;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(3);
        outer.currentTask = null; outer.pendingTrackItem = null;
        outer.trackTitle = item.title;
        // A null result blanks artist, album and year, but title and description still come from
        // the item.
        if (trackInfo != null) {
            outer.trackArtist = trackInfo.artist;
            outer.trackAlbum = trackInfo.album;
            outer.trackYear = trackInfo.year;
        } else {
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackYear = "";
        }
        outer.trackShoutcast = "";
        outer.trackDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    final Radio149592 outer;
    final AudioItem item;
}
