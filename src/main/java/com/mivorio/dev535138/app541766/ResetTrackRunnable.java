/*
 * Resets the radio's track-info state to the item's own title and description, drops the pending
 * task and item, and replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev535138.app541766;

final class ResetTrackRunnable implements Runnable {
    final Radio149543 radio;
    final AudioItem item;

    ResetTrackRunnable(Radio149543 radio, AudioItem item){
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.trackInfoTask = null;
        this.radio.pendingTrackItem = null;
        this.radio.trackInfoTitle = this.item.title;
        // Tags the item can't supply are emptied so values from an earlier track don't linger.
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
