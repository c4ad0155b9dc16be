/*
 * Shows the track-info dialog for item without fetched details: it removes dialog 3, runs the
 * outer class's clear and prepare helpers, sets title and description from item, blanks the other
 * fields, refreshes the view and then shows dialog 2.
 */
package com.mivorio.dev535138.app541766;

final class Radio149410$17 implements Runnable {
    final Radio149410 outer;


    final AudioItem item;

    Radio149410$17(Radio149410 globalAudioStreamer, AudioItem item) {
        this.outer = globalAudioStreamer;
        this.item = item;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Radio149410.clearTrackInfoState(this.outer);
        Radio149410.prepareTrackInfoDialog(this.outer);
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        Radio149410.updateTrackInfoView(this.outer);
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
