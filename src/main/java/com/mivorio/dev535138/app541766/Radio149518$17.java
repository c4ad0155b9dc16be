/*
 * Shows track info for one AudioItem using only its title and description, with artist, album,
 * year and shoutcast left blank, after removing dialog 3 and before showing dialog 2.
 */
package com.mivorio.dev535138.app541766;

final class Radio149518$17
    implements Runnable
{

    Radio149518$17(Radio149518 radio149518, AudioItem audioitem)
    {
        radio = radio149518;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Radio149518.access$5200(radio);
        Radio149518.access$5400(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio149518.access$5000(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    final AudioItem item;
    final Radio149518 radio;
}
