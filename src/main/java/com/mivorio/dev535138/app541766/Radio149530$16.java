/*
 * Callback that turns a track info lookup result into dialog state on Radio149530: it clears the
 * pending lookup, fills the track info fields from the item and the result, and replaces dialog 3
 * with dialog 2.
 */
package com.mivorio.dev535138.app541766;

final class Radio149530$16 implements TrackInfoCallback {
	final Radio149530 radio;

	final AudioItem item;

	Radio149530$16(Radio149530 paramRadio, AudioItem paramAudioItem) {
		radio = paramRadio;
		item = paramAudioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo paramTrackInfo) {
		radio.removeDialog(3);
		radio.pendingTask = null;
		radio.pendingItem = null;
		radio.trackInfoTitle = item.title;
		// A null result blanks artist, album and year instead of leaving values from an earlier
		// lookup.
		if (paramTrackInfo != null) {
			radio.trackInfoArtist = paramTrackInfo.artist;
			radio.trackInfoAlbum = paramTrackInfo.album;
			radio.trackInfoYear = paramTrackInfo.year;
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
