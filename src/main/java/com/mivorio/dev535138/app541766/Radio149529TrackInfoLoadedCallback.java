/*
 * Receives the result of a track info lookup for one AudioItem on a Radio149529. It clears that
 * radio's pending task and item, fills its track info fields from the result or with blanks, then
 * removes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev535138.app541766;

import android.widget.Toast;

final class Radio149529TrackInfoLoadedCallback implements TrackInfoCallback
{
	final Radio149529 radio;
	final AudioItem item;
	
	Radio149529TrackInfoLoadedCallback(Radio149529 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo)
	{
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		radio.pendingItem = null;
		radio.trackInfoTitle = item.title;
		
		if (trackInfo != null)
		{
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		}
		else
		{
			// A null result shows an error toast, and the fields are set to empty strings so
			// values from an earlier track are not shown.
			Toast.makeText(radio, R.string.error_could_not_get_selected_item, 1).show();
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
