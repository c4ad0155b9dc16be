/*
 * Routes one item's stream-info download outcome: results go to showTrackInfo, and errors post
 * TrackInfoErrorRunnable to the UI thread.
 */
package com.mivorio.dev535138.app541766;

final class Radio149513$15
        implements StreamInfoTask.DownloadListener2
{
    final Radio149513 radio;
    final AudioItem item;

    Radio149513$15(Radio149513 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastInfo shoutcastInfo)
    {
        this.radio.showTrackInfo(this.item, shoutcastInfo);
    }

    @Override
    public final void onError(String response, int errorCode)
    {
        // Only codes -3 and -1 store the response in lastBadHtml; other codes leave its previous
        // value in place.
        if ((errorCode == -3) || (errorCode == -1))
            this.radio.lastBadHtml = response;
        this.radio.runOnUiThread(new TrackInfoErrorRunnable(this.radio));
    }
}
