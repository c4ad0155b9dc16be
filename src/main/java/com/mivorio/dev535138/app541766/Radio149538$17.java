/*
 * Runnable that opens the track info dialog for one audio item with only its title and
 * description. It first closes the waiting dialog and resets the activity's track info state, then
 * blanks artist, album, year and shoutcast text and refreshes the views before showing the dialog.
 */
package com.mivorio.dev535138.app541766;

final class Radio149538$17 implements Runnable {
    final Radio149538 radio;
    final AudioItem item;

    Radio149538$17(Radio149538 this$0, AudioItem item) {
        this.radio = this$0;
        this.item = item;
    }

    @Override
    public final void run() {
        // dialog 3: waiting for track info, dialog 2: track info
        this.radio.removeDialog(3);
        this.radio.clearTrackInfo();
        this.radio.resetTrackInfoState();
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.updateTrackInfoViews();
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
