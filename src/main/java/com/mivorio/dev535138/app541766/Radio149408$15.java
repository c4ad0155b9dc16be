/*
 * Receives the outcome of a Radio149408 stream-info download. Results go to showTrackInfo, while
 * an error clears the pending task and item, then posts TrackInfoErrorRunnable to the UI thread.
 */
package com.mivorio.dev535138.app541766;

final class Radio149408$15 implements StreamInfoTask.DownloadListener2 {
    final Radio149408 radio;

    final AudioItem item;

    Radio149408$15(Radio149408 radio, AudioItem item) {
        super();
        this.radio = radio;
        this.item = item;
    }

    @Override
    public void onResult(ShoutcastInfo info) {
        radio.showTrackInfo(item, info);
    }

    @Override
    public void onError(String message, int code) {
        // Only codes -3 and -1 keep their message
        if (code == -3 || code == -1) {
            // Other codes leave any earlier lastBadHtml untouched.
            radio.lastBadHtml = message;
        }
        // Both references are cleared before the error runnable is queued, so the screen no longer
        // points at the finished request.
        radio.trackInfoTask = null;
        radio.gettingTrackItem = null;
        radio.runOnUiThread(new TrackInfoErrorRunnable(radio));
    }
}
