/*
 * Shows the track-info dialog for one captured item without tag data. After removing dialog 3, it
 * takes the title and description from the item and blanks artist, album, year and Shoutcast. It
 * then marks the info as showing and opens dialog 2.
 */
package com.mivorio.dev535138.app541766;

final class Radio149539$17 implements Runnable {
    final AudioItem val$item;
    final Radio149539 this$0;

    Radio149539$17(Radio149539 radio, AudioItem item) {
        this$0 = radio;
        val$item = item;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Radio149539.access$5200(this$0);
        Radio149539.access$5400(this$0);
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Radio149539.access$5000(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
