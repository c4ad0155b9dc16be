package com.mivorio.dev535138.app541766;

/**
 * Passes stream metadata callbacks for one item on to its Radio149540 owner.
 */
final class Radio149540MetadataListener implements StreamInfoTask.DownloadListener2
{
  final Radio149540 owner;
  final AudioItem item;
  Radio149540MetadataListener(Radio149540 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  // ---------------- StreamInfoTask.DownloadListener2 --------------------
  @Override
  public final void onResult(ShoutcastInfo info) {
    owner.showTrackInfo(item, info);
  }

  @Override
  public final void onError(String url, int responseCode) {
    // remember the URL of a failed request
    switch (responseCode) {
      // Only codes -3 and -1 record the URL in lastBadHtml; every code shows the failure toast.
      case -3:
      case -1: {
        owner.lastBadHtml = url;
        break;
      }
    }
    owner.metadataLoader = null;
    owner.pendingTrackInfoItem = null;
    owner.runOnUiThread(new TrackInfoErrorRunnable(owner));
  }
}
