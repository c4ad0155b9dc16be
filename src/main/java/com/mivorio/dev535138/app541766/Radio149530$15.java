package com.mivorio.dev535138.app541766;

final class Radio149530$15 implements StreamInfoTask.DownloadListener2 {
	final Radio149530 radio;

	final AudioItem item;

	Radio149530$15(Radio149530 paramRadio, AudioItem paramAudioItem) {
		radio = paramRadio;
		item = paramAudioItem;
	}

	@Override
	public final void onResult(ShoutcastInfo paramTrackResult) {
		radio.showTrackInfo(item, paramTrackResult);
	}

	@Override
	public final void onError(String paramString, int code) {
		// Only codes -3 and -1 keep the failed stream URL in lastBadHtml; every failure shows the toast.
		switch (code) {
		case -3:
		case -1:
			radio.lastBadHtml = paramString;
			break;
		default:
			break;
		}
		radio.pendingTask = null;
		radio.pendingItem = null;
		radio.runOnUiThread(new TrackInfoErrorRunnable(radio));
	}
}
