package com.mivorio.dev535138.app541766;

/**
 * Passes stream status results for one item to the radio screen. Only error statuses -3 and -1 keep
 * the failed stream URL; every failure closes the progress dialog with the failure toast.
 */
final class Radio149529TrackResultListener implements StreamInfoTask.DownloadListener2
{
	final Radio149529 radio;
	final AudioItem item;
	
	Radio149529TrackResultListener(Radio149529 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResult(ShoutcastInfo tagResult)
	{
		radio.lastBadHtml = null;
		radio.showTrackInfo(item, tagResult);
	}
	
	@Override
	public final void onError(String html, int status)
	{
		switch (status)
		{
		case -3:
		case -1:
			radio.lastBadHtml = html;
			break;
		}
		radio.runOnUiThread(new TrackInfoErrorRunnable(radio));
	}
}
