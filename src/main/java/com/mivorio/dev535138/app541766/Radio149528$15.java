package com.mivorio.dev535138.app541766;

final class Radio149528$15 implements StreamInfoTask.DownloadListener2
{
  final AudioItem item;
  final Radio149528 radio;
  
  Radio149528$15(Radio149528 that, AudioItem item) {
	  radio = that;
	  this.item = item;
  }
@Override
public final void onResult(ShoutcastInfo info)
{
  radio.showTrackInfo(item, info);
}
@Override
public final void onError(String url, int status)
{
  // Only statuses -1 and -3 record the URL in lastFailedHtml; every error shows the failure toast.
  if (status == -1 || status == -3)
    radio.lastFailedHtml = url;
  radio.metadataTask = null;
  radio.pendingItem = null;
  radio.runOnUiThread(new TrackInfoErrorRunnable(radio));
}
}
