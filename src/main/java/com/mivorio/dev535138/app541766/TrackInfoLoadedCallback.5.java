package com.mivorio.dev535138.app541766;

/**
 * Fills the track fields and then opens the track info dialog.
 */
final class TrackInfoLoadedCallback implements TrackInfoCallback {

	final Radio226876 radio;
	final AudioItem item;
	
	TrackInfoLoadedCallback(Radio226876 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// dialog 3 shows the retrieval progress, dialog 2 the track info
		radio.removeDialog(3);
		Radio226876.dismissTrackInfoProgress(radio);
		radio.trackTitle = item.title;
		// A null trackInfo blanks artist, album and year, so values from the previous track are
		// not shown.
		if (trackInfo != null) {
			radio.trackArtist = trackInfo.artist;
			radio.trackAlbum = trackInfo.album;
			radio.trackYear = trackInfo.year;
		} else {
			radio.trackArtist = "";
			radio.trackAlbum = "";
			radio.trackYear = "";
		}
		radio.trackShoutcast = "";
		radio.trackDescription = item.description;		
		Radio226876.clearTrackInfoViews(radio);
		radio.showingTrackInfo = true;
		// The fields must be set before binding and before showDialog(2) reads them.
		Radio226876.bindTrackInfoViews(radio);
		radio.showDialog(2);
	}

}
