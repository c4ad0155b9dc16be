package com.mivorio.dev535138.app541766;

final class Radio149523TrackInfoReady implements TrackInfoCallback
{
	final Radio149523 radio;
	final AudioItem item;

    Radio149523TrackInfoReady(Radio149523 radio, AudioItem item) {
    	this.radio = radio;
    	this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown. The fetch is cleared before the fields are
		// filled, and the dialog's views show them when it opens at the top.
		radio.removeDialog(3);
		radio.currentTask = null;
		radio.pendingItem = null;
		radio.trackInfoTitle = item.title;
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		}
		else {
			radio.trackInfoArtist = StringConstants.EMPTY;
			radio.trackInfoAlbum = StringConstants.EMPTY;
			radio.trackInfoYear = StringConstants.EMPTY;
		}
		
		radio.trackInfoShoutcast = StringConstants.EMPTY;
		radio.trackInfoDescription = item.description;
		radio.showingTrackInfo = true;
		radio.trackInfoScrollY = 0;
		radio.showDialog(2);
	}
	
}
