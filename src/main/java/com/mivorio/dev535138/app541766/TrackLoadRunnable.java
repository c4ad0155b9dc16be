/*
 * Shows dialog 2 in place of dialog 3, using only the item itself: its title and description, with
 * artist, album, year and stream fields left blank.
 */
package com.mivorio.dev535138.app541766;

final class TrackLoadRunnable implements Runnable {
	final Radio149409 radio;
	final AudioItem item;

	TrackLoadRunnable(Radio149409 radio1, AudioItem item1) {
		radio = radio1;
		item = item1;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio149409.access$5200(radio);
		Radio149409.access$5400(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio149409.access$5000(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
