package com.mivorio.dev535138.app541766;

final class Radio149527$15 implements ShoutcastInfoDownloader.DownloadListener2 {
  final Radio149527 activity;
  final AudioItem item;

  Radio149527$15(Radio149527 radio149527, AudioItem audioItem)
  {
    this.activity = radio149527;
    this.item = audioItem;
  }

  @Override
  public final void onInfoDownloaded(ShoutcastInfo info)
  {
    Radio149527.showTrackInfo(this.activity, this.item, info);
  }

  @Override
  public final void onStatus(String url, int status)
  {
    // Only these two status codes record the URL as the last failure. Other codes are ignored.
    if ((status == -3) || (status == -1))
      this.activity.lastFailedUrl = url;
  }
}
