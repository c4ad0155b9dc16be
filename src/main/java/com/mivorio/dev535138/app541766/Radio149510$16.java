package com.mivorio.dev535138.app541766;

final class Radio149510$16 implements TrackInfoCallback {
	final Radio149510 outer;
	final AudioItem item;
	Radio149510$16(Radio149510 paramRadio, AudioItem paramAudioItem) {this.outer = paramRadio; this.item = paramAudioItem;}
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3);
		outer.pendingTask = null;
		outer.pendingTrack = null;
		outer.trackInfoTitle = trackInfo != null && trackInfo.title.length() > 0 ? trackInfo.title : item.title;
		// The title comes from the tags when they hold one, the description from the item. Artist, album and year are blanked when
		// there is no track info, so values from an earlier item are not shown.
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		// The fields are filled before showDialog(2), so it uses this item's values.
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
