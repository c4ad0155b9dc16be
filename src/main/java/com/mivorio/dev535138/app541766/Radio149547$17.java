/*
 * Runnable for one AudioItem that removes dialog 3 and fills the track info fields from the item's
 * title and description only, with blank artist, album, year and Shoutcast fields. It then opens
 * dialog 2.
 */
package com.mivorio.dev535138.app541766;

final class Radio149547$17 implements Runnable {
	final Radio149547 outer;
	final AudioItem item;

	Radio149547$17(Radio149547 radio149547, AudioItem audioitem) {
		super();

		outer = radio149547;
		item = audioitem;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);		
		Radio149547.access$5200(outer);
		Radio149547.access$5400(outer);
		outer.trackInfoTitle =
				item.title;
		outer.trackInfoArtist = "";						
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription =
				item.description;
		Radio149547.access$5000(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}	
}
