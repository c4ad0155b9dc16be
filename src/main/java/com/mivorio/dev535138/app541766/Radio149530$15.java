package com.mivorio.dev535138.app541766;

final class Radio149530$15 implements TrackFetcher.ResultListener {
	final Radio149530 radio;

	final AudioItem item;

	Radio149530$15(Radio149530 paramRadio, AudioItem paramAudioItem) {
		radio = paramRadio;
		item = paramAudioItem;
	}

	@Override
	public final void onResult(TrackResult paramTrackResult) {
		Radio149530.access$3100(radio, item, paramTrackResult);
	}

	@Override
	public final void onError(String paramString, int code) {
		// Only codes -3 and -1 keep the returned text in lastBadHtml; all other codes are ignored.
		switch (code) {
		case -3:
		case -1:
			radio.lastBadHtml = paramString;
			break;
		default:
			break;
		}
	}
}
