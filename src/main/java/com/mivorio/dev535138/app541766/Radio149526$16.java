/*
 * Receives track info for one audio item and fills the radio activity's trackInfo fields, then
 * replaces dialog 3 with dialog 2. A null result leaves artist, album and year as empty strings,
 * while the title and description still come from the item.
 */
package com.mivorio.dev535138.app541766;

final class Radio149526$16 implements TrackInfoCallback {
    final Radio149526 radio;
    final AudioItem item;

    Radio149526$16(Radio149526 med, AudioItem audioitem) {
        radio = med;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Clears the running task and the pending item before the fields are filled.
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.pendingTrackItem = null;
        radio.trackInfoTitle = item.title;
        if (trackinfo != null) {
            radio.trackInfoArtist = trackinfo.artist;
            radio.trackInfoAlbum = trackinfo.album;
            radio.trackInfoYear = trackinfo.year;
        } else {
            radio.trackInfoYear = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoArtist = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.showingTrackInfo = true;
        radio.trackInfoScrollY = 0;
        // Dialog 2 opens only after every field is set and the scroll position is back at the top.
        radio.showDialog(2);
    }
}
