/*
 * Handles the result of a stream info lookup for one audio item. A result opens the track info
 * dialog for it. An error may record the failing url, then posts the error handling to the UI
 * thread.
 */
package com.mivorio.dev535138.app541766;

final class Radio149515$15 implements StreamInfoTask.DownloadListener2
{
	
	final Radio149515 radio;
	final AudioItem item;
	
	Radio149515$15(final Radio149515 radio, final AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResult(ShoutcastInfo result)
	{
		radio.showTrackInfoDialog(item, result);
	}

	@Override
	public final void onError(String url, int reason)
	{
		// The url is remembered only for these two reasons.
		if (reason == -3  || reason == -1)
		{
			radio.lastBadUrl = url;
		}
		radio.runOnUiThread(new TrackInfoErrorRunnable(radio));
	}
	
}
