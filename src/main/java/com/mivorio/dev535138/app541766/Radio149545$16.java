package com.mivorio.dev535138.app541766;

/**
 * Shows track info for an item: closes dialog 3, fills the radio's fields from the result and the
 * item (blank artist, album and year when the result is null), fetches art, shows cues and opens
 * dialog 2.
 */
final class Radio149545$16 implements TrackInfoCallback {
	final Radio149545 radio;
	final AudioItem item;

	Radio149545$16(Radio149545 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.radio.removeDialog(3);
		this.radio.hideTrackInfo();
		this.radio.trackInfoTitle = this.item.title;
		if (trackInfo != null) {
			this.radio.trackInfoArtist = trackInfo.artist;
			this.radio.trackInfoAlbum = trackInfo.album;
			this.radio.trackInfoYear = trackInfo.year;
		} else {
			this.radio.trackInfoArtist = "";
			this.radio.trackInfoAlbum = "";
			this.radio.trackInfoYear = "";
		}
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		this.radio.getTrackArt();
		this.radio.showingTrackInfo = true;
		this.radio.showAppCues();
		this.radio.showDialog(2);
	}
}
