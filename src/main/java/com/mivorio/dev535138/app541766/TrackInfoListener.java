package com.mivorio.dev535138.app541766;

final class TrackInfoListener implements DownloadListener2
{
	final Radio149523 radio;
	final AudioItem item;

    TrackInfoListener(Radio149523 radio, AudioItem item) {
    	this.radio = radio;
    	this.item = item;
	}

	@Override
	public final void onDownloaded(ShoutcastInfo info) {
		Radio149523.showTrackInfo(radio, item, info);
	}
	
	@Override
	public final void onDownloadResult(String html, int result) {
		// Only results -3 and -1 keep the HTML on the radio. Other results are ignored.
		if (result == -3 || result == -1)
			radio.lastBadHtml = html;
	}
	
}
