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
  // Shows dialog 2 with only the item's title and description; every other track field is left
  // blank.
  radio.removeDialog(3);
  radio.metadataTask = null;
  radio.pendingItem = null;
  radio.trackInfoScrollY = 0;
  radio.trackInfoTitle = item.title;
  radio.trackInfoArtist = "";
  radio.trackInfoAlbum = "";
  radio.trackInfoYear = "";
  radio.trackInfoShoutcast = "";
  radio.trackInfoDescription = item.description;
  radio.showingTrackInfo = true;
  radio.showDialog(2);
}
}
