/*
 * Fills the radio's track-info fields from a lookup result, clears the pending lookup, and swaps
 * dialog 3 for dialog 2.
 */
package com.mivorio.dev535138.app541766;

final class TrackInfoCallbackImpl implements TrackInfoCallback {
	final Radio149409 radio;
	final AudioItem item;

	TrackInfoCallbackImpl(final Radio149409 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo info) {
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		radio.pendingTrackItem = null;
		// A null result or an empty title falls back to the item's own title; a null result also
		// blanks artist, album and year.
		radio.trackInfoTitle = info != null && info.title.length() > 0 ? info.title : item.title;
		if (info != null) {
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
