package com.mivorio.dev535138.app541766;

final class TrackListenerImpl implements StreamInfoTask.DownloadListener2 {
	final Radio149409 radio;
	final AudioItem item;

	TrackListenerImpl(final Radio149409 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResult(final ShoutcastInfo info) {
		radio.showTrackInfo(item, info);
	}

	@Override
	public final void onError(final String html, final int error) {
		// Codes -1 and -3 keep the returned HTML on the radio; other codes keep nothing. Every
		// failure ends in the failure toast.
		switch (error) {
			case -1:
			case -3:
				radio.lastBadHtml = html;
			default:
				break;
		}
		radio.runOnUiThread(new TrackInfoErrorRunnable(radio));

	}
}
