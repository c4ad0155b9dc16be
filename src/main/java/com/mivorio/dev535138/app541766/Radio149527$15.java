/*
 * Receives the result of a stream info download for one audio item and passes a result to the
 * activity's showTrackInfo. On an error it clears the pending lookup and shows the error on the UI
 * thread.
 */
package com.mivorio.dev535138.app541766;

final class Radio149527$15 implements StreamInfoTask.DownloadListener2 {
  final Radio149527 activity;
  final AudioItem item;

  Radio149527$15(Radio149527 radio149527, AudioItem audioItem)
  {
    this.activity = radio149527;
    this.item = audioItem;
  }

  @Override
  public final void onResult(ShoutcastInfo info)
  {
    this.activity.showTrackInfo(this.item, info);
  }

  @Override
  public final void onError(String url, int status)
  {
    // Only these two status codes record the URL as the last failure.
    if ((status == -3) || (status == -1))
      this.activity.lastFailedUrl = url;
    this.activity.infoTask = null;
    this.activity.trackInfoItem = null;
    // Posted to the UI thread because the error display changes dialogs.
    this.activity.runOnUiThread(new TrackInfoErrorRunnable(this.activity));
  }
}
