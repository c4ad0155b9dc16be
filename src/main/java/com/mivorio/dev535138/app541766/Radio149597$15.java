/*
 * Listener for a stream-info request on one audio item. A result goes to the owner's
 * showTrackInfo. An error posts TrackInfoErrorRunnable to the UI thread and, for codes -3 or -1,
 * stores the URL in lastBadUrl.
 */
package com.mivorio.dev535138.app541766;

final class Radio149597$15 implements StreamInfoTask.DownloadListener2 {
    final Radio149597 owner;
    final AudioItem item;

    Radio149597$15(Radio149597 radio, AudioItem audioItem) {
        owner = radio;
        item = audioItem;
    }

    @Override
    public final void onResult(ShoutcastInfo result) {
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String url, int error) {
        // Posted for every error code, before the URL is checked.
        owner.runOnUiThread(new TrackInfoErrorRunnable(owner));
        if (error == -3 || error == -1) {
            owner.lastBadUrl = url;
            return;
        }
    }
}
