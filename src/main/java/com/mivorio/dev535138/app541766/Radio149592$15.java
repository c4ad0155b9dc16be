package com.mivorio.dev535138.app541766;

final class Radio149592$15 implements StreamInfoTask.DownloadListener2 {
    Radio149592$15(Radio149592 radio149592, AudioItem audioItem) {
        super();
        outer = radio149592;
        item = audioItem;
    }

    @Override
    public final void onError(String badHtml, int errorCode) {
        // Only error codes -1 and -3 record the returned HTML in lastBadHtml; every code shows the
        // toast.
        outer.runOnUiThread(new TrackInfoErrorRunnable(outer));
        if (errorCode != -3 && errorCode != -1) {
            return;
        }
        outer.lastBadHtml = badHtml;
    }

    @Override
    public final void onResult(ShoutcastInfo info) {
        outer.showTrackInfo(item, info);
    }

    final Radio149592 outer;
    final AudioItem item;
}
