package com.mivorio.dev535138.app541766;

final class TrackInfoListener implements ShoutcastInfoDownloader.DownloadListener2 {
    final Radio149544 outer;
    final AudioItem item;

    TrackInfoListener(Radio149544 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onInfoReceived(ShoutcastInfo info) {
        Radio149544.access$3100(outer, item, info);
    }

    @Override
    public final void onError(String html, int statusCode) {
        // Only status codes -3 and -1 keep the returned HTML in lastBadHtml. Every other error is
        // ignored here.
        if (statusCode == -3 || statusCode == -1) {
            outer.lastBadHtml = html;
        }
    }
}
