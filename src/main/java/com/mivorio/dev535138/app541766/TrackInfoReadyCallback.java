/*
 * Fills the outer activity's track-info fields from a TrackInfo result and the AudioItem, then
 * removes dialog 3 and shows dialog 2 with showingTrackInfo set.
 */
package com.mivorio.dev535138.app541766;

final class TrackInfoReadyCallback implements TrackInfoCallback {
    final Radio149544 outer;
    final AudioItem item;

    TrackInfoReadyCallback(Radio149544 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        outer.removeDialog(3);
        Radio149544.access$5200(outer);
        outer.trackInfoTitle = item.title;
        // A null result still shows the dialog, with artist, album and year blanked instead of
        // left from an earlier item.
        if (info != null) {
            outer.trackInfoArtist = info.artist;
            outer.trackInfoAlbum = info.album;
            outer.trackInfoYear = info.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Radio149544.access$5000(outer);
        outer.showingTrackInfo = true;
        Radio149544.access$5400(outer);
        outer.showDialog(2);
    }
}
