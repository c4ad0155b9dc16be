/*
 * Receives fetched track info for item and fills the outer object's track-info fields before
 * showing the dialog. It removes dialog 3, clears the pending item and task, takes title and
 * description from item and artist, album and year from trackInfo, then shows dialog 2.
 */
package com.mivorio.dev535138.app541766;

final class Radio149410$16 implements TrackInfoCallback {
    final Radio149410 outer;


    final AudioItem item;

    Radio149410$16(Radio149410 globalAudioStreamer, AudioItem item) {
        this.outer = globalAudioStreamer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.outer.removeDialog(3);
        this.outer.pendingTrackInfoItem = null;
        this.outer.trackInfoTask = null;
        this.outer.trackInfoTitle = this.item.title;
        // A null trackInfo blanks artist, album and year so values from an earlier item are not
        // shown.
        if (trackInfo != null) {
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoYear = trackInfo.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        // The scroll position is reset and the showing flag set before the dialog is shown.
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
