/*
 * Fills the activity's track info fields from a TrackInfo for one AudioItem, clears the pending
 * lookup, removes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev535138.app541766;

final class Radio149518$16
    implements TrackInfoCallback
{

    Radio149518$16(Radio149518 radio149518, AudioItem audioitem)
    {
        radio = radio149518;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        radio.removeDialog(3);
        radio.metadataTask = null;
        radio.gettingTrackInfoItem = null;
        // Falls back to the item's title when trackinfo is null or its title is empty, so a title
        // of "" yields item.title.
        radio.trackInfoTitle = trackinfo != null && trackinfo.title.length() > 0 ? trackinfo.title : item.title;
        if (trackinfo != null)
        {
            radio.trackInfoArtist = trackinfo.artist;
            radio.trackInfoAlbum = trackinfo.album;
            radio.trackInfoYear = trackinfo.year;
        } else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    final AudioItem item;
    final Radio149518 radio;
}
