/*
 * Fills the owning Radio149541's track-info fields for one audio item from a TrackInfo callback,
 * then removes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev535138.app541766;

final class Radio149541$16 implements TrackInfoCallback {
    final AudioItem item;
    final Radio149541 this$0;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        this$0.removeDialog(3);
        Radio149541.access$5200(this$0);
        this$0.trackInfoTitle = item.title;
        // A null TrackInfo still shows the dialog: artist, album and year are blank, and the title
        // and description come from the item.
        if (trackinfo != null) {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // The shoutcast field is always cleared on this path, whatever TrackInfo holds.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        Radio149541.access$5000(this$0);
        this$0.showingTrackInfo = true;
        Radio149541.access$5400(this$0);
        this$0.showDialog(2);
    }

    Radio149541$16(Radio149541 radio149541, AudioItem audioitem) {
        this$0 = radio149541;
        item = audioitem;
    }
}
