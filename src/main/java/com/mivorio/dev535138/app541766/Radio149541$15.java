/*
 * Receives the stream-info result for one audio item and passes it to the owning Radio149541: a
 * result goes to showTrackInfo, and an error posts a TrackInfoErrorRunnable to the UI thread.
 */
package com.mivorio.dev535138.app541766;

final class Radio149541$15 implements StreamInfoTask.DownloadListener2 {
    final AudioItem item;
    final Radio149541 this$0;

    @Override
    public final void onResult(ShoutcastInfo showcastinfo) {
        this$0.showTrackInfo(item, showcastinfo);
    }

    @Override
    public final void onError(String html, int errorCode)
    {
        // Error codes -1 and -3 also store the returned HTML in lastBadHtml; every error code,
        // these included, posts the error runnable.
        switch (errorCode) {
        default:
            break;

        case -1:
        case -3:
            this$0.lastBadHtml = html;
            break;
        }
        this$0.runOnUiThread(new TrackInfoErrorRunnable(this$0));
    }

    Radio149541$15(Radio149541 radio149541, AudioItem audioitem) {
        this$0 = radio149541;
        item = audioitem;
    }
}
