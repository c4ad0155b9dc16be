package com.mivorio.dev535138.app541766;

final class Radio149544TrackInfoListener implements StreamInfoTask.DownloadListener2 {
    final Radio149544 outer;
    final AudioItem item;

    Radio149544TrackInfoListener(Radio149544 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastInfo info) {
        outer.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String html, int statusCode) {
        // Only status codes -3 and -1 keep the returned HTML in lastBadHtml. Every error shows the
        // failure toast.
        if (statusCode == -3 || statusCode == -1) {
            outer.lastBadHtml = html;
        }
        outer.trackInfoTask = null;
        outer.trackInfoItem = null;
        outer.runOnUiThread(new TrackInfoErrorRunnable(outer));
    }
}
