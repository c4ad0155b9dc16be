/*
 * Listener for a StreamInfoTask that passes a Shoutcast result to showTrackInfo for the captured
 * item, and on error posts TrackInfoErrorRunnable to the UI thread.
 */
package com.mivorio.dev535138.app541766;

final class Radio149603$15 implements StreamInfoTask.DownloadListener2 {

	Radio149603$15(final Radio149603 radio149603, final AudioItem audioItem) {
		outer = radio149603;
		item = audioItem;
	}

	@Override
	public final void onResult(final ShoutcastInfo shoutcastInfo) {
		outer.showTrackInfo(item, shoutcastInfo);
	}

	@Override
	public final void onError(String badUrl, final int statusCode) {
		outer.runOnUiThread(new TrackInfoErrorRunnable(outer));
		// Codes -3 and -1 also store the failing URL in lastHtml.
		switch (statusCode) {
		case -3: // fall through
		case -1:
			outer.lastHtml = badUrl;
			return;
		}
	}

	private final Radio149603 outer;
	private final AudioItem item;
}
