package com.mivorio.dev535138.app541766;

/**
 * Passes metadata fetch results for one item on to the radio screen.
 */
final class TrackInfoResultListener implements MetadataFetchTask.ResultListener
{
    final Radio226877 radio;
    final AudioItem item;

    TrackInfoResultListener(Radio226877 paramRadio, AudioItem paramAudioItem)
    {
        this.radio = paramRadio;
        this.item = paramAudioItem;
    }

    @Override
    public final void onResult(TrackResult paramTrackResult)
    {
        this.radio.showTrackInfo(this.item, paramTrackResult);
    }

    @Override
    public final void onFailure(String paramString, int paramInt)
    {
        // Only failure codes -1 and -3 store the string in lastBadHtml. All other codes are
        // ignored.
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
