/*
 * Handles a finished track info lookup for one item: it closes dialog 3, clears the pending task
 * and item, fills the activity's track info fields, then shows dialog 2.
 */
package com.mivorio.dev535138.app541766;

final class Radio149584$16 implements TrackInfoCallback {
    final Radio149584 radio;
    final AudioItem item;

    Radio149584$16(Radio149584 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo result) {
        radio.removeDialog(3);

        radio.trackInfoTask = null; radio.pendingItem = null;
        radio.trackInfoTitle = this.item.title;
        // A null result still opens the dialog; artist, album and year become empty strings, while
        // title and description come from the item.
        if (result != null) {
            radio.trackInfoArtist = result.artist;
            radio.trackInfoAlbum = result.album;
            radio.trackInfoYear = result.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = this.item.description;
        // The dialog opens scrolled to the top.
        radio.trackInfoScrollY = 0;

        // Set before showDialog so the dialog draws the track info state.
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
