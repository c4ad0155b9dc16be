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
    // Dialog 3 is dismissed first, and dialog 2 opens only after every trackInfo field is set.
    this.radio.removeDialog(3);
    Radio149542.access$5200(this.radio);
    this.radio.trackInfoTitle = this.item.title;
    if (trackInfo != null)
    {
      this.radio.trackInfoArtist = trackInfo.artist;
      this.radio.trackInfoAlbum = trackInfo.album;
      this.radio.trackInfoYear = trackInfo.year;
    }
    else
    {
      // Empty strings replace the earlier item's artist, album and year when no info came back.
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
    }
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    Radio149542.access$5000(this.radio);
    this.radio.showingTrackInfo = true;
    Radio149542.access$5400(this.radio);
    this.radio.showDialog(2);
  }
}
