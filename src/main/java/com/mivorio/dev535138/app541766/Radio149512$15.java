/*
 * Listens for the stream-info download of one audio item. On success it shows the activity's track
 * info dialog with the result. On error it may keep the response text, then posts an error
 * runnable to the UI thread.
 */
package com.mivorio.dev535138.app541766;

final class Radio149512$15 implements StreamInfoTask.DownloadListener2 {
    final Radio149512 this$0;
    final AudioItem val$audioItem;

    Radio149512$15(Radio149512 radio, AudioItem audioItem) {
        this.this$0 = radio;
        this.val$audioItem = audioItem;
    }

    @Override // com.mivorio.dev535138.app541766.StreamInfoTask.DownloadListener2
    public final void onResult(ShoutcastInfo result) {
        this.this$0.showTrackInfoDialog(this.val$audioItem, result);
    }

    @Override // com.mivorio.dev535138.app541766.StreamInfoTask.DownloadListener2
    public final void onError(String text, int errorCode) {
        // Only error codes -3 and -1 keep the response text in lastBadHtml.
        if (errorCode == -3 || errorCode == -1) {
            this.this$0.lastBadHtml = text;
        }
        // The error runnable is posted for every error code, whether or not the text was kept.
        this.this$0.runOnUiThread(new TrackInfoErrorRunnable(this.this$0));
    }
}
