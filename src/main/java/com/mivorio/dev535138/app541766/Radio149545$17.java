package com.mivorio.dev535138.app541766;

/**
 * Shows a basic info dialog for an item: closes dialog 3, drops the active task, resets scroll to
 * the top, blanks every field but title and description, and opens dialog 2.
 */
final class Radio149545$17 implements Runnable {
	final Radio149545 radio;
	final AudioItem item;

	Radio149545$17(Radio149545 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		this.radio.removeDialog(3);
		this.radio.activeTask = null;
		this.radio.trackInfoItem = null;
		this.radio.trackInfoScrollY = 0;
		this.radio.trackInfoTitle = this.item.title;
		this.radio.trackInfoArtist = "";
		this.radio.trackInfoAlbum = "";
		this.radio.trackInfoYear = "";
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		this.radio.showingTrackInfo = true;
		this.radio.showDialog(2);
	}
}
