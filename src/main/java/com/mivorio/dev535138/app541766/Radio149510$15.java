package com.mivorio.dev535138.app541766;

final class Radio149510$15 implements MetadataFetchTask.ResultListener {
	final Radio149510 outer;
	final AudioItem item;
	Radio149510$15(Radio149510 paramRadio, AudioItem paramAudioItem) {this.outer = paramRadio; this.item = paramAudioItem;}
	@Override
	public final void onInfoReceived(ShoutcastInfo shoutcastInfo) {
		outer.showTrackInfo(item, shoutcastInfo);
	}
	@Override
	public final void onError(final String htmlIn, int status) {
		// Only statuses -3 and -1 keep the returned HTML in lastBadHtml; other errors are ignored.
		if (status == -3 || status == -1) {
			outer.lastBadHtml = htmlIn;
		}
	}
}
