/*
 * Shows dialog 2 for one item with only its title and description, after removing dialog 3 and
 * clearing the pending lookup. Artist, album, year and stream info are left empty, and the scroll
 * position is reset to the top.
 */
package com.mivorio.dev535138.app541766;

final class Radio149515$17 implements Runnable
{
	final Radio149515 radio;
	final AudioItem item;
	
	Radio149515$17(final Radio149515 radio, final AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		radio.gettingTrackItem = null;
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}

}
