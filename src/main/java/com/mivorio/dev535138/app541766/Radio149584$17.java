/*
 * Opens the track info dialog for one item without looked-up metadata; like the callback given a
 * null result, it closes dialog 3, clears the pending task and item, and fills only title and
 * description.
 */
package com.mivorio.dev535138.app541766;

final class Radio149584$17 implements Runnable {
    final Radio149584 radio;
    final AudioItem item;

    Radio149584$17(Radio149584 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.trackInfoTask = null; radio.pendingItem = null;
        radio.trackInfoTitle = this.item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = this.item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
