/*
 * Fills the owner's track-info fields from the AudioItem alone, with artist, album, year and the
 * Shoutcast field empty, then removes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev535138.app541766;

final class ShowTrackInfoTask implements Runnable {

    final Radio190580 owner;
    final AudioItem item;

    ShowTrackInfoTask(Radio190580 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.pendingTrack = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
