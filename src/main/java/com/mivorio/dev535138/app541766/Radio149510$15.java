package com.mivorio.dev535138.app541766;

final class Radio149510$15 implements StreamInfoTask.DownloadListener2 {
	final Radio149510 outer;
	final AudioItem item;
	Radio149510$15(Radio149510 paramRadio, AudioItem paramAudioItem) {this.outer = paramRadio; this.item = paramAudioItem;}
	@Override
	public final void onResult(ShoutcastInfo shoutcastInfo) {
		outer.showTrackInfo(item, shoutcastInfo);
	}
	@Override
	public final void onError(final String htmlIn, int status) {
		// Only statuses -3 and -1 keep the returned HTML in lastBadHtml; every error shows the
		// failure toast.
		if (status == -3 || status == -1) {
			outer.lastBadHtml = htmlIn;
		}
		outer.pendingTask = null;
		outer.pendingTrack = null;
		outer.runOnUiThread(new TrackInfoErrorRunnable(outer));
	}
}
