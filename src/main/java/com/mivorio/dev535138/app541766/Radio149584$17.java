package com.mivorio.dev535138.app541766;

final class Radio149584$17 implements Runnable {
    final Radio149584 radio;
    final AudioItem item;

    Radio149584$17(Radio149584 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        // Unlike the callback path, the view is refreshed before the dialog fields are filled.
        Radio149584.clearPlaybackState(radio);
        Radio149584.refreshView(radio);
        radio.dialogTitle = this.item.title;
        // No track info is available here, so only the item's title and description are kept.
        radio.dialogArtist = "";
        radio.dialogAlbum = "";
        radio.dialogGenre = "";
        radio.dialogNotes = "";
        radio.dialogDescription = this.item.description;
        Radio149584.updateTrackFields(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
