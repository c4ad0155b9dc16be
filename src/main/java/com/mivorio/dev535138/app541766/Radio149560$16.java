/*
 * Callback that runs once track info arrives for an item. It removes dialog 3, clears the
 * activity's pending task and item, fills the track-info fields and shows dialog 2.
 */
package com.mivorio.dev535138.app541766;

final class Radio149560$16 implements TrackInfoCallback {
	Radio149560$16(Radio149560 radio, AudioItem item)
	{
		this.this$0 = radio;this.val$item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		this.this$0.removeDialog(3);
		this.this$0.infoTask = null; this.this$0.pendingTrackItem = null;
		this.this$0.trackInfoTitle = this.val$item.title;
		// A null result leaves artist, album and year as empty strings rather than null. The
		// Shoutcast field is cleared in both cases.
		if (trackInfo != null) {
			this.this$0.trackInfoArtist = trackInfo.artist;this.this$0.trackInfoAlbum = trackInfo.album;
			this.this$0.trackInfoYear = trackInfo.year;
		} else {
			this.this$0.trackInfoArtist = "";this.this$0.trackInfoAlbum = "";this.this$0.trackInfoYear = "";
		}
		this.this$0.trackInfoShoutcast = "";this.this$0.trackInfoDescription = this.val$item.description;
		this.this$0.trackInfoScrollY = 0;
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
	
	private final Radio149560 this$0;
	private final AudioItem val$item;
}
