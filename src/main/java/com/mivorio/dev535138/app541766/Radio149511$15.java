package com.mivorio.dev535138.app541766;

final
class Radio149511$15 implements StreamInfoTask.DownloadListener2 {
	final Radio149511 radio;
	final AudioItem item;
	Radio149511$15(Radio149511 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onResult(ShoutcastInfo info) {
		radio.showTrackInfo(item, info);
	}
	
	@Override
	public final void onError(String html, int error) {
		// Every error shows the failure toast. Only codes -1 and -3 keep the returned HTML.
		radio.runOnUiThread(new TrackInfoErrorRunnable(radio));
		switch (error) {
		default:
			return;
		case -1:
		case -3:
			radio.lastBadHtml = html;
		}
	}
}
