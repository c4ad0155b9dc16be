/*
 * Handles the stream-info download for one captured audio item. On success it clears the outer
 * activity's lastRejectedUrl and passes the Shoutcast info to fetchTrackInfo. On failure it posts
 * TrackInfoErrorRunnable to the UI thread.
 */
package com.mivorio.dev535138.app541766;

final class Radio149539$15
        implements StreamInfoTask.DownloadListener2
{

    final Radio149539 this$0;
    final AudioItem val$item;

    Radio149539$15(Radio149539 radio149539, AudioItem item)
    {
        this$0 = radio149539;
        val$item = item;
    }

    @Override
    public final void onResult(ShoutcastInfo trackresult)
    {
        // Cleared first, so a success never leaves an earlier failure's URL recorded.
        this$0.lastRejectedUrl = null;
        this$0.fetchTrackInfo(val$item, trackresult);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only error codes -3 and -1 record the URL in lastRejectedUrl. Every failure shows the
        // toast.
        if(i == -3 || i == -1)
        {
            this$0.lastRejectedUrl = s;
        }
        this$0.runOnUiThread(new TrackInfoErrorRunnable(this$0));
    }
}
