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
		// A download or parse error keeps the returned HTML on the radio; other codes keep
		// nothing. Every failure ends in the failure toast.
		switch (error) {
			case StreamInfoTask.ERROR_DOWNLOAD:
			case StreamInfoTask.ERROR_PARSE:
				radio.lastBadHtml = html;
			default:
				break;
		}
		radio.runOnUiThread(new TrackInfoErrorRunnable(radio));

	}
}
