/*
 * Receives the result of a track-info lookup for one AudioItem, copies it into the owner's
 * track-info fields, and then removes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev535138.app541766;

final class Radio190580TrackInfoListener implements TrackInfoCallback {

    final Radio190580 owner;
    final AudioItem item;

    Radio190580TrackInfoListener(Radio190580 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.trackInfoTitle = item.title;
        // A null result leaves artist, album and year empty, while the title and description still
        // come from the item.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.pendingTrack = null;
        owner.showDialog(2);
    }
}
