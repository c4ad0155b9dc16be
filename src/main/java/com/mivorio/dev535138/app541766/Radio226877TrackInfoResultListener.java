/*
 * Receives the outcome of a stream-info lookup for one audio item: a result is passed to the
 * activity to show as track info, and an error posts the failure message to the UI thread.
 */
package com.mivorio.dev535138.app541766;

final class Radio226877TrackInfoResultListener implements StreamInfoTask.DownloadListener2
{
    final Radio226877 radio;
    final AudioItem item;

    Radio226877TrackInfoResultListener(Radio226877 paramRadio, AudioItem paramAudioItem)
    {
        this.radio = paramRadio;
        this.item = paramAudioItem;
    }

    @Override
    public final void onResult(ShoutcastInfo paramTrackResult)
    {
        // Called directly, without posting to the UI thread, unlike onError.
        this.radio.showTrackInfo(this.item, paramTrackResult);
    }

    @Override
    public final void onError(String paramString, int paramInt)
    {
        // Every failure shows the failure toast; only failure codes -1 and -3 store the string in
        // lastBadHtml.
        this.radio.runOnUiThread(new TrackInfoErrorRunnable(this.radio));
        switch (paramInt)
        {
        default:
            return;
        case -1:
        case -3:
        }
        this.radio.lastBadHtml = paramString;
    }
}
