/*
 * Fills the activity's track info fields for one item once a lookup completes, and shows dialog 2.
 * First it removes dialog 3 and clears the pending task and item. A null result leaves artist,
 * album and year empty; the title and description always come from the item.
 */
package com.mivorio.dev535138.app541766;

final class Radio149515$16 implements TrackInfoCallback
{
	final Radio149515 radio;
	final AudioItem item;
	
	Radio149515$16(final Radio149515 radio, final AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		radio.gettingTrackItem = null;
		radio.trackInfoTitle = item.title;
		if (trackInfo != null)
		{
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		}
		else
		{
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
