package com.mivorio.dev535138.app541766;

final class TrackInfoResultListener implements MetadataFetchTask.ResultListener {

    final Radio149546 radio;

    final AudioItem item;


    TrackInfoResultListener (Radio149546 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

	@Override
	public final void onResult(TrackResult trackResult) {
		radio.fetchTrackInfoFromChartlyrics(item, trackResult);
	}

	@Override
	public final void onError(String html, int responseCode) {
		// Only response codes -3 and -1 keep the HTML; other errors are dropped.
		if (responseCode == -3 ||
				responseCode == -1) {
			radio.lastBadHtml = html;
		}
	}

}
