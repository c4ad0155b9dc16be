package com.mivorio.dev535138.app541766;

/**
 * Receives the outcome of a track fetch for an audio item and hands
 * it back to the parent activity.
 */
final class TrackFetchListener
	implements TrackFetcher.ResultListener
	{
	final Radio149548 radio;
	final AudioItem item;

	TrackFetchListener(Radio149548 radio, AudioItem item)
		{
		this.radio = radio;
		this.item = item;
		}

	@Override
	public final void onResult(TrackResult result)
		{
		// The item captured at construction goes with the result, so each fetch reports against
		// the item it was started for.
		Radio149548.access$3100(radio, this.item, result);
		}

	/**
	 * Keeps the text of the error for error codes -3 and -1.
	 */
	@Override
	public final void onError(String text, int errorCode)
		{
		if ((errorCode != -3) && (errorCode != -1))
			{
			return;
			}
		radio.lastBadHtml = text;
		}
	}
