/*
 * Listener for one stream-info download for item: a result goes to outer.showTrackInfo with the
 * item, and an error posts a TrackInfoErrorRunnable to the UI thread after sometimes recording the
 * URI in lastBadHtml.
 */
package com.mivorio.dev535138.app541766;

final class Radio149410$15 implements StreamInfoTask.DownloadListener2 {
    final Radio149410 outer;


    final AudioItem item;

    Radio149410$15(Radio149410 globalAudioStreamer, AudioItem item) {
        this.outer = globalAudioStreamer;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastInfo stationInfo) {
        this.outer.showTrackInfo(this.item, stationInfo);
    }

    @Override
    public final void onError(String uri, int error) {
        // Only error codes -3 and -1 record the URI; every error shows the failure toast.
        if (error == -3 || error == -1) {
            this.outer.lastBadHtml = uri;
        }
        this.outer.runOnUiThread(new TrackInfoErrorRunnable(this.outer));
    }
}
