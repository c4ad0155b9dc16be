/*
 * Receives the outcome of a stream info request for one AudioItem and routes it to the owning
 * Radio149552: results go to showTrackInfo, and errors go to a TrackInfoErrorRunnable run on the
 * UI thread.
 */
package com.mivorio.dev535138.app541766;

final class Radio149552$15
  implements StreamInfoTask.DownloadListener2
{
  final Radio149552 owner;
  final AudioItem item;

  Radio149552$15(Radio149552 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onResult(ShoutcastInfo paramShoutcastInfo)
  {
    owner.showTrackInfo(item, paramShoutcastInfo);
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    // The error runnable is posted for every code. Only codes -3 and -1 also keep the returned
    // string in owner.lastBadHtml.
    owner.runOnUiThread(new TrackInfoErrorRunnable(owner));
    if ((paramInt != -3) && (paramInt != -1))
    {
      return;
    }
    owner.lastBadHtml = paramString;
  }
}
