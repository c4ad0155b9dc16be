/*
 * Shows track info for one item from the item alone, with artist, year, album and Shoutcast fields
 * blank, the same steps as a null result in Radio149556$16.
 */
package com.mivorio.dev535138.app541766;

final class Radio149556$17 implements Runnable {
    final Radio149556 radio;
	final AudioItem item;
    Radio149556$17(Radio149556 audioservice1,
        AudioItem audioitem)
    {
        radio = audioservice1;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.trackInfoTask = null; radio.pendingTrackItem = null;
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoYear = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
