/*
 * Fills radio's track-info fields from a fetched TrackInfo plus the item's title and description,
 * then shows dialog 2 after removing dialog 3 and calling cleanupTorrents.
 */
package com.mivorio.dev535138.app541766;

final class TrackInfoLoadedCallback implements TrackInfoCallback {

    final Radio149546 radio;

    final AudioItem item;

    TrackInfoLoadedCallback (Radio149546 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);

		radio.cleanupTorrents();

		radio.trackInfoTitle = item.title;
		// A null trackInfo blanks artist, album and year, so the dialog still opens with title and
		// description.
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		
		radio.updateTrackInfo();
		radio.showingTrackInfo = true;
		radio.resetTrackInfoImage();
		radio.showDialog(2);
	}

}
