/*
 * Receives the stream info lookup for one AudioItem: success clears the activity's lastBadUrl and
 * shows the info, while failure clears the pending lookup and posts the error runnable to the UI
 * thread.
 */
package com.mivorio.dev535138.app541766;

final class Radio149522$15 implements StreamInfoTask.DownloadListener2
{
final AudioItem item;
final Radio149522 this$0;

Radio149522$15(Radio149522 this$0, AudioItem audioitem)
{
    this.this$0 = this$0;
    item = audioitem;
}

@Override
public final void onResult(ShoutcastInfo res)
{
	this$0.lastBadUrl = null;
	this$0.showTrackInfo(item, res);
}

@Override
public final void onError(String url, int code)
{
    // Codes -1 and -3 record the URL as lastBadUrl.
    switch (code) {
        case -3: 
        case -1: 
            this$0.lastBadUrl = url;
            break;

        default:
            break;
    }
    this$0.trackInfoTask = null;
    this$0.pendingTrackInfoItem = null;
    this$0.runOnUiThread(new TrackInfoErrorRunnable(this$0));
}
}
