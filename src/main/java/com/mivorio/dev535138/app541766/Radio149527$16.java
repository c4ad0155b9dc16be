/*
 * Fills the activity's track info fields from a TrackInfo, or from the audio item with a toast
 * when the result is null. It then closes dialog 3 and opens dialog 2 to show the fields.
 */
package com.mivorio.dev535138.app541766;

import android.widget.Toast;

final class Radio149527$16 implements TrackInfoCallback {
  final Radio149527 activity;
  final AudioItem audioItem;

  Radio149527$16(Radio149527 radio149527, AudioItem audioItem)
  {
    this.activity = radio149527;
    this.audioItem = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.activity.removeDialog(3);
    this.activity.infoTask = null;
    this.activity.trackInfoItem = null;
    // Falls back to the item's own title when there is no result or its title is empty; for
    // example, a result with title "" shows audioItem.title.
    this.activity.trackInfoTitle = trackInfo != null && trackInfo.title.length() > 0 ? trackInfo.title : this.audioItem.title;
    if (trackInfo != null)
    {
      this.activity.trackInfoArtist = trackInfo.artist;
      this.activity.trackInfoAlbum = trackInfo.album;
      this.activity.trackInfoYear = trackInfo.year;
    }
    else
    {
      Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    // The shoutcast field is cleared in both branches because this lookup does not provide it.
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.audioItem.description;
    this.activity.trackInfoScrollY = 0;
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
