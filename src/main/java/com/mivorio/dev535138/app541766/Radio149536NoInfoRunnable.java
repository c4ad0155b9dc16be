/*
 * Fills the activity's track-info fields with only the item's title and description, leaving
 * artist, album, year and Shoutcast blank. It then calls getTrackInfo and shows dialog 2 after
 * removing dialog 3.
 */
package com.mivorio.dev535138.app541766;

final class Radio149536NoInfoRunnable implements Runnable {
    private final Radio149536 radio;
    private final AudioItem item;

    Radio149536NoInfoRunnable(Radio149536 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public void run() {
        radio.removeDialog(3);
        radio.clearTrackInfo();
        radio.dismissNotification();

        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;

        radio.getTrackInfo();

        // The flag is set before showDialog so that the activity's dialog code sees it.
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
