/*
 * Completes a track-info lookup for a Radio149543 screen. onTrackInfo removes dialog 3 and clears
 * the pending task and item, then stores the item's title and description and the artist, album
 * and year in the activity. It blanks the stream text, resets the scroll offset and shows dialog
 * 2.
 */
package com.mivorio.dev535138.app541766;

final class Radio149543TrackInfoCallback implements TrackInfoCallback {
    /**
     * The activity to update and the item whose lookup this callback finishes.
     */
    final Radio149543 radio;
    final AudioItem item;

    Radio149543TrackInfoCallback(Radio149543 radio, AudioItem item) {
        super();
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.radio.removeDialog(3);
        this.radio.trackInfoTask = null;
        this.radio.pendingTrackItem = null;
        this.radio.trackInfoTitle = this.item.title;
        // A null result still opens dialog 2, with empty artist, album and year.
        if(trackInfo != null) {
            this.radio.trackInfoArtist = trackInfo.artist;
            this.radio.trackInfoAlbum = trackInfo.album;
            this.radio.trackInfoYear = trackInfo.year;
        }
        else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }

        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
