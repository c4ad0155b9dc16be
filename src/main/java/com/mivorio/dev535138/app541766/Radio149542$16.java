/*
 * Takes a track info result for one audio item: it removes dialog 3, clears the pending task and
 * item, fills artist, album and year, and opens dialog 2 scrolled to the top.
 */
package com.mivorio.dev535138.app541766;

final class Radio149542$16
  implements TrackInfoCallback
{
  final Radio149542 radio;
  final AudioItem item;

  Radio149542$16(Radio149542 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.radio.removeDialog(3);
    this.radio.infoTask = null;
    this.radio.trackInfoItem = null;
    this.radio.trackInfoTitle = this.item.title;
    // On a null result a toast is shown and the fields are blanked, so values from an earlier item
    // never stay.
    if (trackInfo != null)
    {
      this.radio.lastBadHtml = null;
      this.radio.trackInfoArtist = trackInfo.artist;
      this.radio.trackInfoAlbum = trackInfo.album;
      this.radio.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.radio.showToast(this.radio.getString(R.string.unable_to_get_track_info));
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
    }
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    this.radio.showingTrackInfo = true;
    this.radio.trackInfoScrollY = 0;
    this.radio.showDialog(2);
  }
}
