/*
 * Receives the result of a stream info lookup for one audio item. A result is passed on to the
 * activity to show as track info, while an error posts the failure toast runnable on the UI
 * thread.
 */
package com.mivorio.dev535138.app541766;

final class Radio149538$15 implements StreamInfoTask.DownloadListener2 {
    final Radio149538 radio;
    final AudioItem item;

    Radio149538$15(Radio149538 this$0, AudioItem item) {
        this.radio = this$0;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastInfo res) {
        this.radio.showTrackInfo(this.item, res);
    }

    @Override
    public final void onError(String errorString, int errorCode) {
        // Only codes -3 and -1 keep the failed stream URL in lastBadHtml. Every failure shows the toast.
        switch (errorCode) {
            case -3:
            case -1:
                this.radio.lastBadHtml = errorString;
            default:
                break;
        }
        // The dialog removal and toast in the runnable touch the UI, hence runOnUiThread.
        this.radio.runOnUiThread(new TrackInfoErrorRunnable(this.radio));
    }
}
