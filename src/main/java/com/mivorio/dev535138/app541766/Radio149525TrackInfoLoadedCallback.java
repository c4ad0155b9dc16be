/*
 * Receives fetched track info for an item and shows it in dialog 2 after removing dialog 3.
 * Clearing pendingTask and pendingItem ends the pending fetch. A null result leaves artist, album
 * and year blank, and the title and description always come from the item.
 */
package com.mivorio.dev535138.app541766;

final class Radio149525TrackInfoLoadedCallback implements TrackInfoCallback {
	final Radio149525 radio;
	final AudioItem item;

	Radio149525TrackInfoLoadedCallback(final Radio149525 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// The fetch is cleared before the fields are filled; the dialog's views show them.
		radio.removeDialog(3);
		radio.pendingTask = null;
		radio.pendingItem = null;
		radio.trackInfoTitle = item.title;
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
		radio.showingTrackInfo = true;
		// The scroll position restarts at the top for each newly shown result.
		radio.trackInfoScrollY = 0;
		radio.showDialog(2);
	}
}
