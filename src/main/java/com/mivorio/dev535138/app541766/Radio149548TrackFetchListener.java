package com.mivorio.dev535138.app541766;

/**
 * Receives the outcome of a track fetch for an audio item and hands
 * it back to the parent activity.
 */
final class Radio149548TrackFetchListener
	implements StreamInfoTask.DownloadListener2
	{
	final Radio149548 radio;
	final AudioItem item;

	Radio149548TrackFetchListener(Radio149548 radio, AudioItem item)
		{
		this.radio = radio;
		this.item = item;
		}

	@Override
	public final void onResult(ShoutcastInfo result)
		{
		// The item captured at construction goes with the result, so each fetch reports against
		// the item it was started for.
		radio.showTrackInfoDialog(this.item, result);
		}

	/**
	 * Keeps the text of the error for error codes -3 and -1.
	 */
	@Override
	public final void onError(String text, int errorCode)
		{
		radio.runOnUiThread(new TrackInfoErrorRunnable(radio));
		if ((errorCode != -3) && (errorCode != -1))
			{
			return;
			}
		radio.lastHtml = text;
		}
	}
