/*
 * Shows track info for one audio item using only its title and description, with artist, album,
 * year and shoutcast text empty. It clears the pending lookup, resets scroll to zero and replaces
 * dialog 3 with dialog 2.
 */
package com.mivorio.dev535138.app541766;

final class Radio149526$17 implements Runnable {
    final Radio149526 radio;
    final AudioItem item;

    Radio149526$17(Radio149526 med, AudioItem audioitem) {
        radio = med;
        item = audioitem;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.pendingTrackItem = null;
        radio.trackInfoScrollY = 0;
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
