/*
 * Forwards a stream-info lookup for one item to the radio: a result shows track info for that
 * item, and an error posts a toast runnable to the UI thread.
 */
package com.mivorio.dev535138.app541766;

final class Radio149556$15 implements StreamInfoTask.DownloadListener2 {
    final Radio149556 radio;
    final AudioItem item;
    Radio149556$15(Radio149556 audioservice1,
        AudioItem audioitem)
    {
        radio = audioservice1;
        item = audioitem;
    }

    @Override
    public final void onResult(ShoutcastInfo shoutcastinfo)
    {
        radio.showTrackInfo(item, shoutcastinfo);
    }

    /**
     * Only codes -3 and -1 store the message for the radio. Every code shows the toast.
     */
    @Override
    public final void onError(String s, int i){
        switch(i) {
            case -3:
            case -1:
                // Other codes leave lastBadHtml holding its earlier value.
                radio.lastBadHtml = s;
                break;
        }
        radio.runOnUiThread(new TrackInfoErrorRunnable(radio));
    }
}
