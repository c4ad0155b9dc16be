/*
 * Receives the outcome of a stream info lookup for one AudioItem and passes it to the Radio149518
 * activity. A result goes to showTrackInfo, while an error clears the pending lookup and posts
 * TrackInfoErrorRunnable on the UI thread.
 */
package com.mivorio.dev535138.app541766;

final class Radio149518$15 implements StreamInfoTask.DownloadListener2
{

    Radio149518$15(Radio149518 radio149518, AudioItem audioitem)
    {
        radio = radio149518;
        item = audioitem;
    }

    @Override
    public final void onError(String s, int i)
    {
        // Codes -3 and -1 record the URL in lastFailedUrl.
        radio.metadataTask = null;
        radio.gettingTrackInfoItem = null;
        radio.runOnUiThread(new TrackInfoErrorRunnable(radio));
        switch (i)
        {
        case -2:
        case 0:
        default:
            return;

        case -3: 
        case -1: 
            radio.lastFailedUrl = s;
            return;
        }
    }

    @Override
    public final void onResult(ShoutcastInfo trackresult)
    {
        radio.showTrackInfo(item, trackresult);
    }

    final AudioItem item;
    final Radio149518 radio;
}
