/*
 * Receives the track-info lookup result. It clears the pending task and item, removes dialog 3,
 * fills the activity's fields from the item and the result, and shows dialog 2.
 */
package com.mivorio.dev535138.app541766;

final class Radio149536TrackInfoCallback implements TrackInfoCallback {
    private final Radio149536 radio;
    private final AudioItem item;

    Radio149536TrackInfoCallback(Radio149536 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.infoTask = null;
        radio.pendingItem = null;

        radio.trackInfoTitle = item.title;
        // A null result still shows the dialog, with artist, album and year blank.
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // The scroll position is reset so that each new result opens at the top.
        radio.infoScrollY = 0;

        // Set before the dialog is shown.
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
