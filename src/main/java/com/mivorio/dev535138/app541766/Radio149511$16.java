/*
 * Track-info callback that closes dialog 3, clears the pending lookup on Radio149511, fills its
 * track-info fields from the item and the returned TrackInfo, and then opens dialog 2.
 */
package com.mivorio.dev535138.app541766;

final
class Radio149511$16 implements TrackInfoCallback {
	final Radio149511 radio;
	final AudioItem item;
	Radio149511$16(Radio149511 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.currentTask = null;
		radio.pendingItem = null;
		radio.trackInfoTitle = item.title;
		// A null TrackInfo still opens the dialog, with artist, album and year left blank.
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		// The fields must be filled before the dialog is shown.
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
