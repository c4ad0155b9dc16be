/*
 * Shows track info built only from the AudioItem: its title and description are copied, the other
 * fields are blanked, then dialog 3 is removed and dialog 2 shown.
 */
package com.mivorio.dev535138.app541766;

final class ShowTrackInfoRunnable implements Runnable {
    final Radio149544 outer;
    final AudioItem item;

    ShowTrackInfoRunnable(Radio149544 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Radio149544.access$5200(outer);
        Radio149544.access$5400(outer);
        outer.trackInfoTitle = item.title;
        // Blanking these keeps values from a previously shown item out of dialog 2.
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Radio149544.access$5000(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
