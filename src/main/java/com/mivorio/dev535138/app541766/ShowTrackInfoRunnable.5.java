package com.mivorio.dev535138.app541766;

/**
 * This runnable handles displaying track info to the user using only
 * the data held by the audio item itself.
 */
final class ShowTrackInfoRunnable
	implements Runnable
	{
	final Radio149548 radio;
	final AudioItem item;

	ShowTrackInfoRunnable(Radio149548 radio, AudioItem item)
		{
		this.radio = radio;
		this.item = item;
		}

	@Override
	public final void run()
		{
		radio.removeDialog(3);
		Radio149548.access$5200(radio);
		Radio149548.access$5400(radio);

		// Only the title and description come from the item. The other fields are blanked so
		// nothing from an earlier track remains.
		radio.trackInfoTitle     = this.item.title;
		radio.trackInfoArtist    = "";
		radio.trackInfoAlbum     = "";
		radio.trackInfoYear      = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = this.item.description;
		Radio149548.access$5000(radio);
		radio.showingTrackInfo = true;

		radio.showDialog(2);
		}
	}
