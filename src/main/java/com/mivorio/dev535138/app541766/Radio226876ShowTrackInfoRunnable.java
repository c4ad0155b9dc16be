/*
 * Fills the radio activity's track-info fields from an audio item alone and opens the track-info
 * dialog after closing the progress dialog.
 */
package com.mivorio.dev535138.app541766;

final class Radio226876ShowTrackInfoRunnable implements Runnable {

	final Radio226876 radio;
	final AudioItem item;
	
	Radio226876ShowTrackInfoRunnable(Radio226876 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		// dialog 3 shows the retrieval progress, dialog 2 the track info
		radio.removeDialog(3);
		radio.infoTask = null; radio.pendingTrackItem = null;
		radio.trackTitle = item.title;
		// No metadata lookup happens here, so these fields are blanked rather than kept from an
		// earlier track.
		radio.trackArtist = "";
		radio.trackAlbum = "";
		radio.trackYear = "";
		radio.trackShoutcast = "";
		radio.trackDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}

}
