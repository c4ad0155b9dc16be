/*
 * Callback for one AudioItem's stream info request. A result is handed to the outer activity's
 * fetchTrackInfo together with that item. An error stores the fetched text for codes -3 and -1,
 * then posts a TrackInfoErrorRunnable to the UI thread.
 */
package com.mivorio.dev535138.app541766;

final class Radio149547$15 implements StreamInfoTask.DownloadListener2 {
	final Radio149547 outer;
	final AudioItem item;

	Radio149547$15(Radio149547 radio149547, AudioItem audioitem) {
		super();

		outer = radio149547;
		item = audioitem;		
	}

	@Override
	public final void onResult(ShoutcastInfo info) {
		outer.fetchTrackInfo(item, info);				
	}	
	
	@Override
	public final void onError(String htmlText, int errorCode) {
		// keep the fetched text only for these error codes
		switch (errorCode) {
			case -3:
			case -1:
				outer.lastBadHtml = htmlText;					
			break;							
		}
		outer.runOnUiThread(new TrackInfoErrorRunnable(outer));
	}	
}
