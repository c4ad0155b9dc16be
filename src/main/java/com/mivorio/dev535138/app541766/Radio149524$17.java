/*
 * Runnable that removes dialog 3 and shows dialog 2 with only audioItem's title and description.
 * The outer state is reset and refreshed first, and prepareTrackInfoFields runs after the fields
 * are set.
 */
package com.mivorio.dev535138.app541766;

final class Radio149524$17 implements Runnable {
    final Radio149524 outer;
    final AudioItem    audioItem;

    Radio149524$17(final Radio149524 paramRadio149524, final AudioItem paramAudioItem) {
        outer = paramRadio149524;
        audioItem = paramAudioItem;
    }

    @Override
    public final void run() {
        //dismiss progress dialog and display track info dialog
        outer.removeDialog(3);
        outer.resetTrackInfoState();
        outer.refreshTrackInfo();
        outer.trackInfoTitle = audioItem.title;
        // Artist, album, year and shoutcast text are blanked because this path has no fetched
        // info.
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = audioItem.description;
        outer.prepareTrackInfoFields();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
