/*
 * Runnable that closes dialog 3, resets the track-info view, then shows dialog 2 with only the
 * item's title and description, leaving artist, album, year and shoutcast blank.
 */
package com.mivorio.dev535138.app541766;

final class Radio149511$17 implements Runnable {
	final Radio149511 radio;
	final AudioItem item;
	Radio149511$17(Radio149511 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	public final void run() {
		radio.removeDialog(3);
		Radio149511.hideTrackInfoProgress(radio);
		Radio149511.refreshTrackInfoView(radio);
		radio.trackInfoTitle = this.item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = this.item.description;
		Radio149511.prepareTrackInfo(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
