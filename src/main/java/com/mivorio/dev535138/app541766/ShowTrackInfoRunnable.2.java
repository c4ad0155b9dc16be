/*
 * Prepares a Radio149529 to show track info for one AudioItem: it resets the progress display and
 * the track info fields and starts a fetch.
 */
package com.mivorio.dev535138.app541766;

final class ShowTrackInfoRunnable implements Runnable
{
	final Radio149529 radio;
	final AudioItem item;
	
	ShowTrackInfoRunnable(Radio149529 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		radio.hideProgress();
		radio.showProgress();
		radio.trackInfoTitle = item.c;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.d;
		
		// The fields are cleared before the fetch and before dialog 2 opens, so no values from the
		// previous item appear.
		radio.fetchLastFmTrackInfo();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
