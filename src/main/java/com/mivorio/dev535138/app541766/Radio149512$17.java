/*
 * Runnable for one audio item that closes dialog 3 and resets the activity's loading state. It
 * prepares the track info dialog and fills it with only the item's title and description, clearing
 * artist, album, year and shoutcast text, before showing dialog 2.
 */
package com.mivorio.dev535138.app541766;

final class Radio149512$17 implements Runnable {
    final Radio149512 this$0;
    final AudioItem val$audioItem;

    Radio149512$17(Radio149512 radio, AudioItem audioItem) {
        this.this$0 = radio;
        this.val$audioItem = audioItem;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.this$0.removeDialog(3);
        Radio149512.clearLoadingState(this.this$0);
        Radio149512.prepareTrackInfoDialog(this.this$0);
        this.this$0.trackTitle = this.val$audioItem.title;
        this.this$0.trackArtist = "";
        this.this$0.trackAlbum = "";
        this.this$0.trackYear = "";
        this.this$0.trackShoutcast = "";
        this.this$0.trackDescription = this.val$audioItem.description;
        // The views are refreshed after every field is assigned, so they show the new values.
        Radio149512.refreshTrackInfoViews(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
