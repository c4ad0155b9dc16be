/*
 * Copies the audio item's title and description, plus any fetched artist, album and year, into the
 * parent activity's track-info fields, then replaces dialog 3 with dialog 2 so the info is shown.
 */
package com.mivorio.dev535138.app541766;

/**
 * This implementation of TrackInfoCallback handles displaying track
 * info to the user once it has been retrieved.
 */
final class TrackInfoLoadedCallback
	implements TrackInfoCallback
	{
	final Radio149548 radio;
	final AudioItem item;

	TrackInfoLoadedCallback(Radio149548 radio, AudioItem item)
		{
		this.radio = radio;
		this.item = item;
		}

	@Override
	public final void onTrackInfo(TrackInfo info)
		{
		radio.removeDialog(3);
		Radio149548.access$5200(radio);

		radio.trackInfoTitle     = this.item.title;
		// A null info leaves artist, album and year as empty strings rather than null.
		if (info != null)
			{
			radio.trackInfoArtist    = info.artist;
			radio.trackInfoAlbum     = info.album;
			radio.trackInfoYear      = info.year;
			}
		else
			{
			radio.trackInfoArtist    = "";
			radio.trackInfoAlbum     = "";
			radio.trackInfoYear      = "";
			}
		// Shoutcast text is cleared on every call.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = this.item.description;
		Radio149548.access$5000(radio);
		radio.showingTrackInfo = true;

		Radio149548.access$5400(radio);

		radio.showDialog(2);
		}
	}
