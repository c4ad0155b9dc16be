/*
 * Shows dialog 2 for an item using only its title and description, blanking artist, album, year
 * and shoutcast fields, after removing dialog 3 and calling cleanupTorrents.
 */
package com.mivorio.dev535138.app541766;

final class ShowTrackInfoRunnable implements Runnable {

    final Radio149546 radio;

    final AudioItem item;

    ShowTrackInfoRunnable (Radio149546 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

	@Override
	public final void run() {
        radio.removeDialog(3);
		radio.cleanupTorrents();
		radio.resetTrackInfoImage();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfo();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
	
}
