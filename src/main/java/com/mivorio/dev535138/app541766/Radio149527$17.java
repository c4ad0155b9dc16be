/*
 * Shows the track info dialog with only the audio item's title and description. It clears artist,
 * album, year and shoutcast, along with the pending lookup, then swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev535138.app541766;

final class Radio149527$17 implements Runnable {
  final Radio149527 activity;
  final AudioItem item;

  Radio149527$17(Radio149527 radio149527, AudioItem audioItem)
  {
    this.activity = radio149527;
    this.item = audioItem;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    this.activity.infoTask = null;
    this.activity.trackInfoItem = null;
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.trackInfoScrollY = 0;
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
