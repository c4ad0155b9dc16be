package com.mivorio.dev535138.app541766;

/**
 * Fills the radio's track info fields for one item and then shows dialog 2.
 */
final class TrackInfoLoadedCallback implements TrackInfoCallback
{
	final Radio149529 radio;
	final AudioItem item;
	
	TrackInfoLoadedCallback(Radio149529 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo)
	{
		radio.removeDialog(3);
		radio.hideProgress();
		radio.trackInfoTitle = item.c;
		
		// A null result still opens the dialog. Artist, album and year are cleared so values from
		// an earlier track do not remain.
		if (trackInfo != null)
		{
			radio.trackInfoArtist = trackInfo.c;
			radio.trackInfoAlbum = trackInfo.d;
			radio.trackInfoYear = trackInfo.e;
		}
		else
		{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.d;
		
		radio.fetchLastFmTrackInfo();
		radio.showingTrackInfo = true;
		radio.showProgress();
		radio.showDialog(2);
	}
}
