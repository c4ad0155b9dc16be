/*
 * Hands the outcome of one stream-info fetch back to its Radio149546 screen: results go to
 * showTrackInfo, and errors post TrackInfoErrorRunnable through runOnUiThread.
 */
package com.mivorio.dev535138.app541766;

final class Radio149546TrackInfoResultListener implements StreamInfoTask.DownloadListener2 {

    final Radio149546 radio;

    final AudioItem item;


    Radio149546TrackInfoResultListener (Radio149546 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

	@Override
	public final void onResult(ShoutcastInfo info) {
		// The item fixed at construction keeps each result paired with the track it was fetched
		// for.
		radio.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String html, int responseCode) {
		// Only response codes -3 and -1 keep the HTML; other errors are dropped.
		if (responseCode == -3 ||
				responseCode == -1) {
			radio.lastBadHtml = html;
		}
		radio.runOnUiThread(new TrackInfoErrorRunnable(radio));
	}

}
