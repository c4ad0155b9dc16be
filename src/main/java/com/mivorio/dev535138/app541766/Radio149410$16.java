package com.mivorio.dev535138.app541766;

final class Radio149410$16 implements TrackInfoCallback {
    final Radio149410 outer;


    final AudioItem item;

    Radio149410$16(Radio149410 globalAudioStreamer, AudioItem item) {
        this.outer = globalAudioStreamer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Prior state is cleared first so values from an earlier track cannot remain in the
        // dialog.
        this.outer.removeDialog(3);
        Radio149410.clearTrackInfoState(this.outer);
        this.outer.trackInfoTitle = this.item.title;
        // A null result still shows the dialog, with empty artist, album and year.
        if (trackInfo != null) {
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoYear = trackInfo.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        // The shoutcast field is always empty on this path.
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        // The view is updated and the showing flag set before the dialog is prepared and shown.
        Radio149410.updateTrackInfoView(this.outer);
        this.outer.showingTrackInfo = true;
        Radio149410.prepareTrackInfoDialog(this.outer);
        this.outer.showDialog(2);
    }
}
