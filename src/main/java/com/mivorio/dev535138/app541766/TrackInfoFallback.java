/*
 * Runnable that shows dialog 2 using only the item's title and description, clearing the artist,
 * album, year and shoutcast fields. Dialog 3 is removed and the views are reset and prepared
 * before the fields are set, then updated from them.
 */
package com.mivorio.dev535138.app541766;

final class TrackInfoFallback implements Runnable
{
	final Radio149523 radio;
	final AudioItem item;

    TrackInfoFallback(Radio149523 radio, AudioItem item) {
    	this.radio = radio;
    	this.item = item;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio149523.resetTrackInfoViews(radio);
		Radio149523.prepareTrackInfoDialog(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = StringConstants.EMPTY;
		radio.trackInfoAlbum = StringConstants.EMPTY;
		radio.trackInfoYear = StringConstants.EMPTY;
		radio.trackInfoShoutcast = StringConstants.EMPTY;
		radio.trackInfoDescription = item.description;
		Radio149523.updateTrackInfoViews(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
