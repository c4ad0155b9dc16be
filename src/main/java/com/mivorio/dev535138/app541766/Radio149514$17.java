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
        // Used when no stream details are available. Only the title and description come from the
        // item.
        outer.removeDialog(3);
        outer.infoTask = null;
        outer.trackInfoItem = null;
        outer.trackInfoTitle = val$item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoYear = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = val$item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
