/*
 * Runnable that removes dialog 3, the paused message and notification text, then fills the track
 * info from the item alone, blanking artist, album, year and Shoutcast, and shows dialog 2.
 */
package com.mivorio.dev535138.app541766;

final class Radio149510$17 implements Runnable {
	final Radio149510 outer;
	final AudioItem item;
	Radio149510$17(Radio149510 paramRadio, AudioItem paramAudioItem) {this.outer = paramRadio; this.item = paramAudioItem;}
	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.removePausedMessage();
		outer.clearNotificationText();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.setWebView();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
