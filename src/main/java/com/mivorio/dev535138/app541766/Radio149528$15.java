package com.mivorio.dev535138.app541766;

import com.mivorio.dev535138.app541766.ShoutcastInfoFetcher.DownloadListener2;

final class Radio149528$15 implements DownloadListener2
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
  Radio149528.access$3100(radio, item, info);
}
@Override
public final void onError(String url, int status)
{
  // Only statuses -1 and -3 record the URL in lastFailedHtml; other error statuses are ignored.
  if (status == -1 || status == -3)
    radio.lastFailedHtml = url;
}
}
