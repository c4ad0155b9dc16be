package com.mivorio.dev535138.app541766;

// Shows the track info dialog without stream details.
final class Radio149514$17 implements Runnable {
    Radio149514$17(Radio149514 outer, AudioItem val$item) {
        this.outer = outer;
        this.val$item = val$item;
    }

    final Radio149514 outer;

    final AudioItem val$item;

    @Override
    public final void run() {
        // Used when no stream details are available. Only the station title and URL come from the
        // item.
        outer.removeDialog(3);
        outer.resetTrackInfo();
        // updateInfoDialog runs here before the fields are filled; applyTrackInfo below then
        // applies the new values.
        outer.updateInfoDialog();
        outer.infoStation = val$item.title;
        outer.infoArtist = "";
        outer.infoTrack = "";
        outer.infoAlbum = "";
        outer.infoGenre = "";
        outer.infoUrl = val$item.url;
        outer.applyTrackInfo();
        outer.infoDialogShowing = true;
        outer.showDialog(2);
    }
}
