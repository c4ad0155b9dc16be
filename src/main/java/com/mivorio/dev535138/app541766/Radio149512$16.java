/*
 * Callback for one audio item that closes dialog 3 and clears the pending task and track. It fills
 * the activity's track fields from the TrackInfo, or blanks them when none arrives, then marks
 * track info as showing and opens dialog 2.
 */
package com.mivorio.dev535138.app541766;

final class Radio149512$16 implements TrackInfoCallback {
    final Radio149512 this$0;
    final AudioItem val$audioItem;

    Radio149512$16(Radio149512 radio, AudioItem audioItem) {
        this.this$0 = radio;
        this.val$audioItem = audioItem;
    }

    @Override // com.mivorio.dev535138.app541766.TrackInfoCallback
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        this.this$0.pendingTask = null;
        this.this$0.pendingTrack = null;
        this.this$0.trackTitle = this.val$audioItem.title;
        // A null TrackInfo blanks artist, album and year so values from an earlier track do not
        // remain.
        if (trackInfo != null) {
            this.this$0.trackArtist = trackInfo.artist;
            this.this$0.trackAlbum = trackInfo.album;
            this.this$0.trackYear = trackInfo.year;
        } else {
            this.this$0.trackArtist = "";
            this.this$0.trackAlbum = "";
            this.this$0.trackYear = "";
        }
        // On this path trackShoutcast is always cleared, and the stored scroll offset is reset to
        // 0 before the dialog is shown.
        this.this$0.trackShoutcast = "";
        this.this$0.trackDescription = this.val$audioItem.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
