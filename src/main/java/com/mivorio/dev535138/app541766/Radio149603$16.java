/*
 * Callback that, once track info arrives, removes dialog 3, drops the task reference, fills the
 * outer object's track info fields from the item and the result, and shows dialog 2.
 */
package com.mivorio.dev535138.app541766;

final class Radio149603$16 implements TrackInfoCallback {

	Radio149603$16(final Radio149603 radio149603, final AudioItem audioItem) {
		outer = radio149603;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo result) {
		outer.removeDialog(3);
		outer.trackInfoTask = null;
		outer.trackInfoTitle = item.title;
		// A null result empties artist, album and year so values from an earlier item are not
		// shown.
		if (result != null) {
			outer.trackInfoArtist = result.artist;
			outer.trackInfoAlbum = result.album;
			outer.trackInfoYear = result.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.trackInfoItem = null;
		outer.showDialog(2);
	}

	private final AudioItem item;
	private final Radio149603 outer;
}
