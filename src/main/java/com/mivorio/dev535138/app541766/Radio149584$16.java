package com.mivorio.dev535138.app541766;

final class Radio149584$16 implements TrackInfoCallback {
    final Radio149584 radio;
    final AudioItem item;

    Radio149584$16(Radio149584 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo result) {
        // Dialog 3 is dismissed before dialog 2 is shown with the fetched details.
        radio.removeDialog(3);

        Radio149584.clearPlaybackState(radio);
        radio.dialogTitle = this.item.title;
        if (result != null) {
            radio.dialogArtist = result.artist;
            radio.dialogAlbum = result.album;
            radio.dialogGenre = result.genre;
        } else {
            radio.dialogArtist = "";
            radio.dialogAlbum = "";
            radio.dialogGenre = "";
        }
        radio.dialogNotes = "";
        radio.dialogDescription = this.item.description;
        // Runs after all dialog fields are set so the derived fields match them.
        Radio149584.updateTrackFields(radio);

        // Set before refreshView so the view draws the track info state.
        radio.showingTrackInfo = true;
        Radio149584.refreshView(radio);
        radio.showDialog(2);
    }
}
