package com.mivorio.dev535138.app541766;

final class Radio149528$16 implements TrackInfoCallback
{
  final AudioItem item;
  final Radio149528 radio;
  
 Radio149528$16(Radio149528 that, AudioItem item) {
	  radio = that;
	  this.item = item;
  }

/**
 * Sets the track info.
 */
@Override
public final void onTrackInfo(TrackInfo ti)
{
  radio.removeDialog(3);
  Radio149528.access$5200(radio);
  radio.trackInfoTitle = item.title;
  // A null result still shows dialog 2, with artist, album and year blank.
  if (ti != null)
  {
    radio.trackInfoArtist = ti.artist;
    radio.trackInfoAlbum = ti.album;
    radio.trackInfoYear = ti.year;
  }
  else
  {
    radio.trackInfoArtist = "";
    radio.trackInfoAlbum = "";
    radio.trackInfoYear = "";
  }
  // Always cleared here, whether or not ti is null.
  radio.trackInfoShoutcast = "";
  radio.trackInfoDescription = item.description;
  Radio149528.access$5000(radio);
  radio.showingTrackInfo = true;
  Radio149528.access$5400(radio);
  radio.showDialog(2);
}
}
