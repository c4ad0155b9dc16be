package com.mivorio.dev535138.app541766;

/**
 * Passes stream metadata callbacks for one item on to its Radio149540 owner.
 */
final class MetadataListener implements StreamHTTPMetadataFetcher.Listener
{
  final Radio149540 owner;
  final AudioItem item;
  MetadataListener(Radio149540 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  // ---------------- StreamHTTPMetadataFetcher.Listener --------------------
  @Override
  public final void onMetadata(ShoutcastInfo info) {
    owner.showTrackInfo(item, info);
  }

  @Override
  public final void onResponse(String url, int responseCode) {
    // remember the URL of a failed request
    switch (responseCode) {
      // Only codes -3 and -1 record the URL in lastBadHtml; all other codes are ignored.
      case -3:
      case -1: {
        owner.lastBadHtml = url;
        break;
      }
    }
  }
}
