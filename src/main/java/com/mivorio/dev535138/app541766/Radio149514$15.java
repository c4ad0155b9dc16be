/*
 * Receives the outcome of a stream-info lookup for one AudioItem: a result goes to the outer
 * Radio149514's showTrackInfo, while an error clears infoTask and trackInfoItem and posts the
 * error handler to the UI thread.
 */
package com.mivorio.dev535138.app541766;

// Callback when loading stream info from an internet stream.
final class Radio149514$15 implements StreamInfoTask.DownloadListener2 {
    Radio149514$15(Radio149514 outer, AudioItem val$item) {
        this.outer = outer;
        this.val$item = val$item;
    }

    final Radio149514 outer;

    final AudioItem val$item;

    @Override
    public final void onResult(ShoutcastInfo info) {
        outer.showTrackInfo(val$item, info);
    }

    @Override
    public final void onError(String errorMessage, int reason) {
        // Only reasons -3 and -1 store the message.
        if (reason == -3 || reason == -1)
            outer.lastFailedUrl = errorMessage;
        outer.infoTask = null;
        outer.trackInfoItem = null;
        outer.runOnUiThread(new TrackInfoErrorRunnable(outer));
    }

}
