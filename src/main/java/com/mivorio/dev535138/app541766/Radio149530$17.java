/*
 * Shows dialog 2 with only the item's title and description, blanking the other track info fields
 * after removing dialog 3; unlike the result callback it leaves pendingTask, pendingItem and the
 * scroll position untouched.
 */
package com.mivorio.dev535138.app541766;

final class Radio149530$17 implements Runnable {
	final Radio149530 radio;

	final AudioItem item;

	Radio149530$17(Radio149530 paramRadio, AudioItem paramAudioItem) {
		radio = paramRadio;
		item = paramAudioItem;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
