package com.mivorio.dev535138.app541766;

final class Radio149539$16 implements TrackInfoCallback {
    final AudioItem val$item;
    final Radio149539 this$0;

    Radio149539$16(Radio149539 radio, AudioItem item) {
        this$0 = radio;
        val$item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Dialog 3 is removed, and all track-info fields are set before dialog 2 is shown.
        this$0.removeDialog(3);
        this$0.infoTask = null;
        this$0.pendingInfoItem = null;
        this$0.trackInfoTitle = val$item.title;
        // A null result still shows the dialog, with the item's title and blank artist, album and
        // year. The title comes from the tags when they are read; the description from the item.
        if (trackinfo != null) {
            this$0.trackInfoTitle = trackinfo.title;
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.infoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
