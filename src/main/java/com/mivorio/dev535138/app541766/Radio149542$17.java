package com.mivorio.dev535138.app541766;

final class Radio149542$17
  implements Runnable
{
  final Radio149542 radio;
  final AudioItem item;

  Radio149542$17(Radio149542 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    Radio149542.access$5200(this.radio);
    Radio149542.access$5400(this.radio);
    this.radio.trackInfoTitle = this.item.title;
    // No track info is available here, so only the title and description come from the item and
    // the other fields are cleared.
    this.radio.trackInfoArtist = "";
    this.radio.trackInfoAlbum = "";
    this.radio.trackInfoYear = "";
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    Radio149542.access$5000(this.radio);
    this.radio.showingTrackInfo = true;
    this.radio.showDialog(2);
  }
}
