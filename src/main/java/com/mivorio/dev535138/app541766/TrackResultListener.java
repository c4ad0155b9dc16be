package com.mivorio.dev535138.app541766;

/**
 * Passes metadata results for one item to the radio screen. Only error statuses -3 and -1 keep the
 * returned HTML.
 */
final class TrackResultListener implements MetadataFetchTask.ResultListener
{
	final Radio149529 radio;
	final AudioItem item;
	
	TrackResultListener(Radio149529 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResult(TrackResult tagResult)
	{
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
	}
}
