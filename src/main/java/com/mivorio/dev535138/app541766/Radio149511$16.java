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
		Radio149511.hideTrackInfoProgress(radio);
		radio.trackInfoTitle = item.title;
		// Without track info, the fields are blanked so values from an earlier track are not
		// shown.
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
		// The fields must be filled before prepareTrackInfo runs and before the view is refreshed
		// and shown.
		Radio149511.prepareTrackInfo(radio);
		radio.showingTrackInfo = true;
		Radio149511.refreshTrackInfoView(radio);
		radio.showDialog(2);
	}
}
