/*
 * Opens dialog 2 showing only the item's title and description after closing dialog 3; artist,
 * album, year and shoutcast fields are left empty.
 */
package com.mivorio.dev535138.app541766;

final class Radio149592$17 implements Runnable
{
    Radio149592$17(Radio149592 radio149592, AudioItem audioItem)
    {
        super();
        outer = radio149592;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.resetTrackInfo();
        outer.updateTrackInfoDisplay();
        outer.trackTitle = item.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackYear = "";
        outer.trackShoutcast = "";
        outer.trackDescription = item.description;
        outer.refreshTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    final Radio149592 outer;
    final AudioItem item;
}
