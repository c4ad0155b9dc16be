package com.mivorio.dev535138.app541766;

/**
 * Passes results to the radio. On failure it keeps only the HTML of certain error codes, and
 * every failure closes the progress dialog with the failure toast.
 */
final class Radio226876TrackResultListener implements StreamInfoTask.DownloadListener2 {

	final Radio226876 radio;
	final AudioItem item;
	
	Radio226876TrackResultListener(Radio226876 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResult(ShoutcastInfo result) {
		radio.showTrackInfo(item,result);
	}

	@Override
	public final void onError(String html, int code) {
		// Only codes -3 and -1 store the HTML; every code shows the failure toast.
		switch (code) {
		case -3:
		case -1:
			radio.lastBadHtml = html;
			break;
		}
		radio.runOnUiThread(new TrackInfoErrorRunnable(radio));
	}

}
