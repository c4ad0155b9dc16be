/*
 * Takes the result of a track-info lookup and fills the radio activity's track fields from it and
 * from the audio item, then shows the track-info dialog.
 */
package com.mivorio.dev535138.app541766;

final class Radio226876TrackInfoLoadedCallback implements TrackInfoCallback {

	final Radio226876 radio;
	final AudioItem item;
	
	Radio226876TrackInfoLoadedCallback(Radio226876 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// dialog 3 shows the retrieval progress, dialog 2 the track info
		radio.removeDialog(3);
		radio.infoTask = null; radio.pendingTrackItem = null;
		radio.trackTitle = item.title;
		// A null result still opens the dialog, with artist, album and year left empty.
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
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		// The fields must be set before showDialog(2) reads them.
		radio.showDialog(2);
	}

}
