/*
 * Opens dialog 2 for an audio item with no looked-up info: after removing dialog 3 and clearing
 * the pending task, only the title and description come from the item.
 */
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
    this.radio.infoTask = null;
    this.radio.trackInfoItem = null;
    this.radio.trackInfoScrollY = 0;
    this.radio.trackInfoTitle = this.item.title;
    // Blanked so no earlier item's details show.
    this.radio.trackInfoArtist = "";
    this.radio.trackInfoAlbum = "";
    this.radio.trackInfoYear = "";
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    this.radio.showingTrackInfo = true;
    this.radio.showDialog(2);
  }
}
