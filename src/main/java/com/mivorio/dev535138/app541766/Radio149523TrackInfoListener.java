/*
 * Forwards the outcome of a stream-info download for one item to a Radio149523 activity. A result
 * goes to showTrackInfo; an error with code -3 or -1 also stores the returned HTML, then an error
 * runnable is posted to the UI thread.
 */
package com.mivorio.dev535138.app541766;

final class Radio149523TrackInfoListener implements StreamInfoTask.DownloadListener2
{
	final Radio149523 radio;
	final AudioItem item;

    Radio149523TrackInfoListener(Radio149523 radio, AudioItem item) {
    	this.radio = radio;
    	this.item = item;
	}

	@Override
	public final void onResult(ShoutcastInfo info) {
		radio.showTrackInfo(item, info);
	}
	
	@Override
	public final void onError(String html, int result) {
		if (result == -3 || result == -1)
			radio.lastBadHtml = html;
		radio.runOnUiThread(new TrackInfoErrorRunnable(radio));
	}
	
}
