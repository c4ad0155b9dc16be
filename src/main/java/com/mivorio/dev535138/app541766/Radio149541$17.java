/*
 * Shows the track-info dialog for one audio item using only its title and description, with
 * artist, album, year and shoutcast blank.
 */
package com.mivorio.dev535138.app541766;

final class Radio149541$17 implements Runnable {
    final AudioItem item;
    final Radio149541 this$0;

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Radio149541.access$5200(this$0);
        // Unlike the TrackInfoCallback in Radio149541$16, access$5400 runs here before the fields
        // are set rather than after.
        Radio149541.access$5400(this$0);
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        Radio149541.access$5000(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    Radio149541$17(Radio149541 radio149541, AudioItem audioitem) {
        this$0 = radio149541;
        item = audioitem;
    }
}
