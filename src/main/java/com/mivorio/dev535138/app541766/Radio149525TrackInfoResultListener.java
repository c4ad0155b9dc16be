/*
 * Relays a stream-info lookup for an item: a result goes to showTrackInfo. An error with code -1
 * or -3 records the URL in lastBadUrl, and every error posts the toast runnable to the UI thread.
 */
package com.mivorio.dev535138.app541766;

final class Radio149525TrackInfoResultListener implements StreamInfoTask.DownloadListener2 {
	final Radio149525 radio;
	final AudioItem item;

	Radio149525TrackInfoResultListener(final Radio149525 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResult(final ShoutcastInfo streamInfo) {
		radio.showTrackInfo(item, streamInfo);
	}

	@Override
	public final void onError(final String streamUrl, final int errorCode) {
		if (errorCode == -3 || errorCode == -1) {
			radio.lastBadUrl = streamUrl;
		}
		radio.runOnUiThread(new TrackInfoErrorRunnable(radio));
	}
}
