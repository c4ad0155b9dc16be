/*
 * Fills the track-info fields from a queued item: title and description come from the item and the
 * other fields are blank. It then refreshes the views and swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev535138.app541766;

final class Radio149525ShowTrackInfoRunnable implements Runnable {

	final Radio149525 radio;
	final AudioItem item;

	Radio149525ShowTrackInfoRunnable(final Radio149525 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.clearTrackInfo();
		radio.prepareTrackInfoDialog();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoViews();
		// Set just before showDialog(2).
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
