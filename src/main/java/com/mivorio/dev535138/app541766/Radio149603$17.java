/*
 * Runnable that clears and prepares the track info dialog, then shows dialog 2 with only the
 * item's title and description filled in.
 */
package com.mivorio.dev535138.app541766;

final class Radio149603$17 implements Runnable {

	Radio149603$17(final Radio149603 radio149603, final AudioItem audioItem) {
		outer = radio149603;
		item = audioItem;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.clearTrackInfo();
		outer.prepareTrackInfoDialog();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		// The fields are set first so the refreshed views show them.
		outer.updateTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}

	private final AudioItem item;
	private final Radio149603 outer;
}
