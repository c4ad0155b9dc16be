package com.mivorio.dev535138.app541766;

final class Radio149542$15
  implements StreamInfoTask.DownloadListener2
{
  final Radio149542 radio;
  final AudioItem item;

  Radio149542$15(Radio149542 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }
  
  @Override
  public final void onResult(ShoutcastInfo result)
  {
    this.radio.lastBadHtml = null;
    this.radio.showTrackInfo(this.item, result);
  }
  
  @Override
  public final void onError(String html, int code)
  {
    // Only codes -3 and -1 keep the returned html in lastBadHtml; every failure shows the toast.
    if ((code == -3) || (code == -1)) {
      this.radio.lastBadHtml = html;
    }
    this.radio.runOnUiThread(new TrackInfoErrorRunnable(this.radio));
  }
}
