/*
 * Passes a StreamInfoTask outcome to the radio: a result goes straight to showTrackInfo with the
 * stored item, while an error may keep the html and then posts a TrackInfoErrorRunnable to the UI
 * thread.
 */
package com.mivorio.dev535138.app541766;

final class AudioRequestCallback implements StreamInfoTask.DownloadListener2 {
    final Radio149543 radio;
    final AudioItem item;

    AudioRequestCallback(Radio149543 radio, AudioItem item){
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastInfo info) {
        this.radio.showTrackInfo(this.item, info);
    }

    @Override
    public final void onError(String html, int code) {
        // Only a parse or download error keeps the returned html on the radio.
        switch(code) {
            case StreamInfoTask.ERROR_PARSE: 
            case StreamInfoTask.ERROR_DOWNLOAD: {
                this.radio.lastBadHtml = html;
                break;
            }
            default: {
                break;
            }
        }
        // Reached for every error code, including unmatched ones, and only after any html has been
        // stored.
        this.radio.runOnUiThread(new TrackInfoErrorRunnable(this.radio));
    }
}
