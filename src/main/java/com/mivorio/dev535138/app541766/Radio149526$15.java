/*
 * Relays the outcome of a stream-info download for one audio item to the radio activity: a result
 * is shown as that item's track info, and an error goes to TrackInfoErrorRunnable.
 */
package com.mivorio.dev535138.app541766;

final class Radio149526$15 implements StreamInfoTask.DownloadListener2 {
    final Radio149526 radio;
    final AudioItem item;

    Radio149526$15(Radio149526 radio, AudioItem audioitem) {
        this.radio = radio;
        this.item = audioitem;
    }

    @Override
    public final void onResult(ShoutcastInfo shoutcastinfo) {
        radio.showTrackInfo(item, shoutcastinfo);
    }

    /**
     * Codes -3 and -1 record the URL in lastBadHtml; every error shows the failure toast.
     */
    @Override
    public final void onError(String s, int i) {
        switch (i) {
            case -3: 
            case -1: 
                // With no break here, codes -3 and -1 fall through to the default branch after
                // storing the text.
                radio.lastBadHtml = s;
            default:
                radio.runOnUiThread(new TrackInfoErrorRunnable(radio));
        }
    }
}
