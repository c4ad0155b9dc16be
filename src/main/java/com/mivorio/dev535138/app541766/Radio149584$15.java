/*
 * Receives the outcome of a stream info request for one audio item; a result goes with that item
 * to the activity's track info display, and any error is handed to the UI thread.
 */
package com.mivorio.dev535138.app541766;

final class Radio149584$15 implements StreamInfoTask.DownloadListener2 {
    final Radio149584 radio;
    final AudioItem item;

    Radio149584$15(Radio149584 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastInfo result) {
        this.radio.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String error, int internalCode) {
        // Only internal codes -3 and -1 record the message; every error shows the toast.
        if ((internalCode == -3) || (internalCode == -1)) {
            radio.lastBadUrl = error;
        }
        // Posted through runOnUiThread, so the work runs on the main thread whichever thread calls
        // onError.
        radio.runOnUiThread(new TrackInfoErrorRunnable(radio));
    }
}
