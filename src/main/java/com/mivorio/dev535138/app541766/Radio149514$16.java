package com.mivorio.dev535138.app541766;

// Callback when track info has been fetched.
final class Radio149514$16 implements TrackInfoCallback {
    Radio149514$16(Radio149514 outer, AudioItem val$item) {
        this.outer = outer;
        this.val$item = val$item;
    }

    final Radio149514 outer;

    final AudioItem val$item;

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed before dialog 2 is shown.
        outer.removeDialog(3);
        outer.resetTrackInfo();
        outer.infoStation = val$item.title;
        if (info != null) {
            outer.infoArtist = info.artist;
            outer.infoTrack = info.track;
            outer.infoAlbum = info.album;
        } else {
            outer.infoArtist = "";
            outer.infoTrack = "";
            outer.infoAlbum = "";
        }
        // Genre is always cleared, because TrackInfo does not supply it.
        outer.infoGenre = "";
        outer.infoUrl = val$item.url;
        outer.applyTrackInfo();
        outer.infoDialogShowing = true;
        outer.updateInfoDialog();
        outer.showDialog(2);
    }



}
