/*
 * Handles a finished track-info lookup for one AudioItem: it closes dialog 3, clears the
 * activity's pending lookup state, copies the result's fields into the activity's trackInfo
 * fields, and then shows dialog 2.
 */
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
  radio.metadataTask = null;
  radio.pendingItem = null;
  // If ti is null or its title is empty, the item's own title is used instead.
  radio.trackInfoTitle = ti != null && ti.title.length() > 0 ? ti.title : item.title;
  if (ti != null)
  {
    radio.trackInfoArtist = ti.artist;
    radio.trackInfoAlbum = ti.album;
    radio.trackInfoYear = ti.year;
  }
  else
  {
    // With no result, these fields are set to empty strings rather than null.
    radio.trackInfoArtist = "";
    radio.trackInfoAlbum = "";
    radio.trackInfoYear = "";
  }
  radio.trackInfoShoutcast = "";
  radio.trackInfoDescription = item.description;
  radio.showingTrackInfo = true;
  radio.trackInfoScrollY = 0;
  radio.showDialog(2);
}
}
