/*
 * Receives a track-info lookup for one item, removes dialog 3, clears the pending task and item,
 * fills the radio's track-info fields, then shows dialog 2.
 */
package com.mivorio.dev535138.app541766;

final class Radio149556$16 implements TrackInfoCallback {
    final Radio149556 radio;
	final AudioItem item;
    Radio149556$16(Radio149556 audioservice1,
        AudioItem audioitem)
    {
        radio = audioservice1;
        item = audioitem;
    }

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
    {
        radio.removeDialog(3);
        radio.trackInfoTask = null; radio.pendingTrackItem = null;
        // The item's title is the fallback, kept when the result is null or its title is empty.
        radio.trackInfoTitle = item.title;
        if (trackinfo != null)
        {
            if (trackinfo.title.length() > 0) radio.trackInfoTitle = trackinfo.title;
            radio.trackInfoArtist = trackinfo.artist;
            radio.trackInfoYear = trackinfo.year;
            radio.trackInfoAlbum = trackinfo.album;
        } else
        {
            // A null result blanks these fields so values from an earlier track are not shown.
            radio.trackInfoArtist = "";
            radio.trackInfoYear = "";
            radio.trackInfoAlbum = "";
        }
        // The Shoutcast field and description are set the same way whether or not a result came
        // back.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // The fields are filled before the scroll is reset, and showingTrackInfo is set before the
        // dialog is shown.
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
