package com.mivorio.dev535138.app541766;

final class TrackInfoReady implements TrackInfoCallback
{
	final Radio149523 radio;
	final AudioItem item;

    TrackInfoReady(Radio149523 radio, AudioItem item) {
    	this.radio = radio;
    	this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown. The views are reset before the fields are
		// filled and updated afterwards.
		radio.removeDialog(3);
		Radio149523.resetTrackInfoViews(radio);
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
		Radio149523.updateTrackInfoViews(radio);
		radio.showingTrackInfo = true;
		Radio149523.prepareTrackInfoDialog(radio);
		radio.showDialog(2);
	}
	
}
