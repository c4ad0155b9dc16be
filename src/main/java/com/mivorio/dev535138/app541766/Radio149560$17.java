/*
 * Shows track info for an item with only its title and description. It removes dialog 3, clears
 * the pending task and item, blanks the artist, album, year and Shoutcast fields, and shows dialog
 * 2.
 */
package com.mivorio.dev535138.app541766;

final class Radio149560$17 implements Runnable {
	Radio149560$17(Radio149560 radio, AudioItem item)
	{
		this.this$0 = radio;
		this.val$item = item;
	}
	
	@Override
	public final void run()
	{
		// This follows the same path as the track info callback, but always uses empty fields.
		this.this$0.removeDialog(3);
		this.this$0.infoTask = null; this.this$0.pendingTrackItem = null;
		this.this$0.trackInfoTitle = this.val$item.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		this.this$0.trackInfoScrollY = 0;
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
	
	private final Radio149560 this$0;
	private final AudioItem val$item;
}
