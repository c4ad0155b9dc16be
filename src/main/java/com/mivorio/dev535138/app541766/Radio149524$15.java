package com.mivorio.dev535138.app541766;

/**
 * Receives metadata fetch results for one audio item and passes them to the activity.
 */
final class Radio149524$15 implements StreamInfoTask.DownloadListener2 {
    final Radio149524 outer;
    final AudioItem    audioItem;

    Radio149524$15(final Radio149524 paramRadio149524, final AudioItem paramAudioItem) {
        outer = paramRadio149524;
        audioItem = paramAudioItem;
    }

    @Override
    public final void onResult(final ShoutcastInfo info) {
        outer.showTrackInfo(audioItem, info);
    }

    @Override
    public final void onError(final String error, final int statusMessageId) {
        // Only these two status ids keep the error text; every error shows the failure toast.
        if ((statusMessageId == -3) || (statusMessageId == -1)) {
            //remember the error text
            outer.lastBadHtml = error;
        }
        outer.infoTask = null;
        outer.pendingItem = null;
        outer.runOnUiThread(new TrackInfoErrorRunnable(outer));
    }
}
