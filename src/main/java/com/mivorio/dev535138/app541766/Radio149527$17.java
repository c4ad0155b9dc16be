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
    Radio149527.clearTrackInfo(this.activity);
    // Unlike the track-info callback, the dialog is prepared before the fields are filled.
    Radio149527.prepareTrackInfoDialog(this.activity);
    this.activity.trackInfoTitle = this.item.title;
    // No lookup result exists on this path, so every field except title and description is blank.
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    Radio149527.updateTrackInfoViews(this.activity);
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
