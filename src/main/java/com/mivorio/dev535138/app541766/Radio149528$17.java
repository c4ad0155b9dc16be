/*
 * Runnable that swaps dialog 3 for dialog 2 and fills the track info from the AudioItem alone: its
 * title and description, with artist, album, year and shoutcast left empty.
 */
package com.mivorio.dev535138.app541766;

final class Radio149528$17 implements Runnable {
	final AudioItem item;
	final Radio149528 radio;
  
	Radio149528$17(Radio149528 that, AudioItem item) {
		radio = that;
		this.item = item;
	}
@Override
public final void run()
{
  radio.removeDialog(3);
  Radio149528.access$5200(radio);
  Radio149528.access$5400(radio);
  radio.trackInfoTitle = item.title;
  radio.trackInfoArtist = "";
  radio.trackInfoAlbum = "";
  radio.trackInfoYear = "";
  radio.trackInfoShoutcast = "";
  radio.trackInfoDescription = item.description;
  Radio149528.access$5000(radio);
  radio.showingTrackInfo = true;
  radio.showDialog(2);
}
}
