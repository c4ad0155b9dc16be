/*
 * Callback that fills the owner's track-info fields from a TrackInfo for one audio item, removes
 * dialog 3 and shows dialog 2. A null TrackInfo leaves artist, album and year empty.
 */
package com.mivorio.dev535138.app541766;

final class Radio149597$16 implements TrackInfoCallback {
    final Radio149597 owner;
    final AudioItem item;

    Radio149597$16(Radio149597 radio, AudioItem audioItem) {
        owner = radio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        owner.removeDialog(3);
        // Clearing metadataTask and pendingItem marks the request as finished before the dialog is
        // shown.
        owner.metadataTask = null;
        owner.trackInfoTitle = item.title;
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.pendingItem = null;
        owner.showDialog(2);
    }
}
