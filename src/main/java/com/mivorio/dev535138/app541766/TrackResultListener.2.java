package com.mivorio.dev535138.app541766;

/**
 * Passes results to the radio. On failure it keeps only the HTML of certain error codes.
 */
final class TrackResultListener implements TrackLookup.ResultListener {

	final Radio226876 radio;
	final AudioItem item;
	
	TrackResultListener(Radio226876 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResult(TrackResult result) {
		Radio226876.loadTrackInfo(radio,item,result);
	}

	@Override
	public final void onError(String html, int code) {
		// Only codes -3 and -1 store the HTML. Every other code is ignored.
		switch (code) {
		case -3:
		case -1:
			radio.lastBadHtml = html;
			break;
		}
	}

}
