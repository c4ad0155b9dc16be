/*
 * Receives the result of a stream-info request for one item: success hands the info to
 * showTrackInfo, while an error clears the radio's active task and pending item and posts
 * TrackInfoErrorRunnable to the UI thread.
 */
package com.mivorio.dev535138.app541766;

final class Radio149545$15 implements StreamInfoTask.DownloadListener2 {
	final Radio149545 radio;
	final AudioItem item;

	Radio149545$15(Radio149545 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResult(ShoutcastInfo info) {
		this.radio.showTrackInfo(this.item, info);
	}

	@Override
	public final void onError(String html, int code) {
		// Only codes -3 and -1 keep the returned html. Every error shows the failure toast.
		if ((code == -3) || (code == -1)) {
			this.radio.lastBadHtml = html;
		}
		this.radio.activeTask = null;
		this.radio.trackInfoItem = null;
		this.radio.runOnUiThread(new TrackInfoErrorRunnable(this.radio));
	}
}
